/*
 * Wires the device-name dialog's positive button when the dialog is shown. A non-empty name starts
 * a RegisterDeviceTask with the name and the token; an empty name instead puts an error on the
 * input field.
 */
package tasks;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dorderia.DorderiaActivity;

public final class DeviceNameDialogListener implements DialogInterface.OnShowListener {
    public final DorderiaActivity activity;
    public final String token;

    public DeviceNameDialogListener(DorderiaActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {

        // The button comes from the activity's dialog field, not from the dialog argument passed
        // in.
        Button positiveButton = activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read again when the task starts, so an edit made between the check
                // and the call would also be sent.
                if (!TextUtils.isEmpty(activity.deviceNameInput.getText().toString())) {
                    // Arguments are the entered name, then the token.
                    activity.new RegisterDeviceTask(activity).execute(activity.deviceNameInput.getText().toString(), token);
                } else {
                    activity.deviceNameInput.setError("Please enter valid device name");
                }
            }
        });
    }
}
