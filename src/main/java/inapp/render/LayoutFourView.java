package inapp.render;

import android.content.Context;

import com.dorderia.inapp.models.InAppMessage;

import inapp.dialog.InAppMessageDialog;

/**
 * Layout 4; the dialog inflates it itself and styles its image and close button.
 */
public final class LayoutFourView extends BaseInAppRenderer {

    public LayoutFourView(Context context, InAppMessageDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }
}
