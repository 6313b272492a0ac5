/*
 * Renderer for in-app layout 6. BaseInAppRenderer keeps the context, dialog and message, and
 * createView asks its inflateLayout helper for R.layout.layout6.
 */
package inapp.render;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import inapp.dialog.InAppMessageDialog;

/**
 * Renders layout 6.
 */
public final class LayoutSixView extends BaseInAppRenderer {

    public LayoutSixView(Context context, InAppMessageDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    public View createView(LayoutInflater inflater) {
        return inflateLayout(inflater, R.layout.layout6);
    }
}
