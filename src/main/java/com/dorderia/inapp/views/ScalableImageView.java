package com.dorderia.inapp.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorderia.inapp.models.InAppImage;

/**
 * An image view whose image fills both sides of the view, its width or its height.
 */
public final class ScalableImageView extends ImageView {

	public InAppImage.ScaleType scale;

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScale(InAppImage.ScaleType scale) {
		this.scale = scale;
		setScaleType(ScaleType.MATRIX);
		applyScale();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		applyScale();
	}

	@Override
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = super.setFrame(left, top, right, bottom);
		applyScale();
		return changed;
	}

	/**
	 * WIDTH scales by the width alone and HEIGHT by the height alone, keeping the image's
	 * proportions; BOTH stretches it to the view.
	 */
	public void applyScale() {
		Drawable drawable = getDrawable();
		if (scale == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float scaleX = (float) getWidth() / drawable.getIntrinsicWidth();
		float scaleY = (float) getHeight() / drawable.getIntrinsicHeight();
		if (scale == InAppImage.ScaleType.WIDTH) {
			scaleY = scaleX;
		} else if (scale == InAppImage.ScaleType.HEIGHT) {
			scaleX = scaleY;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
		setImageMatrix(matrix);
	}
}
