/*
 * Shows one in-app message as a dialog fragment, picking one of six renderers from the message's
 * layout type. The message arrives as a parcelable under "inapp" in the fragment arguments, which
 * must be set before the fragment is created. Any failure while building the view yields no view,
 * and dismissal clears the reporter's in-app-showing flag.
 */
package inapp.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorderia.R;
import renlevo.EventReporter;
import com.dorderia.inapp.models.InAppMessage;
import inapp.render.BaseInAppRenderer;
import inapp.render.LayoutFiveView;
import inapp.render.LayoutFourView;
import inapp.render.LayoutOneView;
import inapp.render.LayoutSixView;
import inapp.render.LayoutThreeView;
import inapp.render.LayoutTwoView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class InAppMessageDialog extends DialogFragment {

    public InAppMessage message;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Read in onCreate, so it is available before onCreateView runs.
        message = bundle.getParcelable("inapp");

    }

    //Setting the layout for the Dialog based on layoutType.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        // A fragment detached from its activity has no context to build views with.
        if (activity == null) {
            return null;
        }
        View view = null;
        try {
            // ordinal turns the 1-based layout type into a case index, so type 4 gives case 3;
            // type 0 makes ordinal throw, and the catch below turns that into a null view.
            switch (LayoutTypeIndex.ordinal(message.layoutType)) {
                case 0:
                    view = new LayoutOneView(activity, this, message).createView(inflater);
                    break;
                case 1:
                    view = new LayoutTwoView(activity, this, message).createView(inflater);
                    break;
                case 2:
                    view = new LayoutThreeView(activity, this, message).createView(inflater);
                    break;
                case 3:
                    // The fourth layout is inflated here directly, and only the parts the message
                    // has, its image and close button, are filled in.
                    BaseInAppRenderer layoutFourView = new LayoutFourView(activity, this, message);
                    view = inflater.inflate(R.layout.layout4, null);

                    if (message.image != null) {
                        layoutFourView.populateImage(view);
                    }

                    if (message.closeButton != null) {
                        layoutFourView.setupCloseButton(view);
                    }
                    break;
                case 4:
                    view = new LayoutFiveView(activity, this, message).createView(inflater);
                    break;
                case 5:
                    view = new LayoutSixView(activity, this, message).createView(inflater);
                    break;
                // Types above 6 fall through with no view.
                default:
                    break;
            }

        } catch (Exception ex) {
            Log.w("MKTO", ex);
            view = null;
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        // Cleared on every dismissal, whatever closed the dialog.
        EventReporter.getInstance(null).inAppShowing = false;
    }

}
