/*
 * Cancels the clicked dialog and then finishes the activity, so closing the dialog also closes its
 * screen.
 */
package tasks;

import android.content.DialogInterface;

import com.dorderia.DorderiaActivity;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final DorderiaActivity activity;

    public DismissClickListener(DorderiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        activity.finish();
    }
}
