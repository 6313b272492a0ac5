/*
 * Renderer for in-app layout 5. The base renderer holds the context, dialog and message, and
 * createView inflates R.layout.layout5 through its inflateLayout helper.
 */
package inapp.render;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import inapp.dialog.InAppMessageDialog;

/**
 * Renders layout 5.
 */
public final class LayoutFiveView extends BaseInAppRenderer {

    public LayoutFiveView(Context context, InAppMessageDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    public View createView(LayoutInflater inflater) {
        return inflateLayout(inflater, R.layout.layout5);
    }
}
