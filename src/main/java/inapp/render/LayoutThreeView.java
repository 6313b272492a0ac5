/*
 * Renderer for in-app layout 3. The constructor hands everything to BaseInAppRenderer, and
 * createView inflates R.layout.layout3 through the base class's inflateLayout helper.
 */
package inapp.render;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import inapp.dialog.InAppMessageDialog;

/**
 * Renders layout 3.
 */
public final class LayoutThreeView extends BaseInAppRenderer {

    public LayoutThreeView(Context context, InAppMessageDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    public View createView(LayoutInflater inflater) {
        return inflateLayout(inflater, R.layout.layout3);
    }
}
