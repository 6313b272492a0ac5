/*
 * Handles a tap on an in-app message button: it opens the action address, deletes the message's
 * campaign, reports the tap, and then always closes the dialog. A null action, or "close" or
 * "none" in any case, skips opening the address but still deletes the campaign and reports the
 * tap.
 */
package inapp.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import renlevo.EventReporter;
import com.dorderia.inapp.models.InAppMessage;

public final class ActionClickListener implements View.OnClickListener {

    public final InAppMessageDialog dialog;
    public final InAppMessage message;

    /**
     * Not final because a missing scheme is added to it on the first tap.
     */
    public String action;

    public ActionClickListener(String action, InAppMessage message, InAppMessageDialog dialog) {

        this.action = action;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void onClick(View view) {

        if (action == null && dialog == null) {
            Log.e("MKTO", "Failed to perform Action because of null Value");
            return;
        }
        try {
            if (action != null && (!action.equalsIgnoreCase("close") && !action
                    .equalsIgnoreCase("none"))) {
                if (!action.equalsIgnoreCase("close")) {
                    // Addresses without a scheme are opened as web links.
                    if (!action.contains("://")) {
                        action = "http://" + action;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    intent.setData(Uri.parse(action));
                    try {
                        // If the device has no app for the address, the error is logged and the
                        // code carries on, so the campaign is still deleted and the tap reported.
                        dialog.getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        Log.e("MKTO", "Tapped, But no suitable Activity found");
                    }
                    message.deleteCampaign();

                    EventReporter.getInstance(null).reportInAppTapped(message.cid);

                }
            } else {
                Log.w("MKTO", "In-app tapped, but no action");
                message.deleteCampaign();

                EventReporter.getInstance(null).reportInAppTapped(message.cid);

            }
        } catch (Exception e) {
            Log.e("MKTO", "Failed to perform action received from In-App Message.");
        } finally {

            // Runs after success and after any caught failure; dismissing while allowing state
            // loss avoids a throw if the activity state was already saved.
            dialog.dismissAllowingStateLoss();
        }
    }
}
