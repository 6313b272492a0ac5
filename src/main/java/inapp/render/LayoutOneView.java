/*
 * Renderer for in-app layout 1. Its constructor passes the context, dialog and message to
 * BaseInAppRenderer, and createView inflates R.layout.layout1 through the shared inflateLayout.
 */
package inapp.render;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import inapp.dialog.InAppMessageDialog;

/**
 * Renders layout 1.
 */
public final class LayoutOneView extends BaseInAppRenderer {

    public LayoutOneView(Context context, InAppMessageDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    public View createView(LayoutInflater inflater) {
        return inflateLayout(inflater, R.layout.layout1);
    }
}
