package com.dorderia.inapp.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.dorderia.inapp.models.InAppCloseButton;

/**
 * The close button of an in-app message: the word "Close" in the tint colour. The styles are told
 * apart by their shape: plain text, a filled or an outlined circle, a filled or an outlined
 * square.
 */
public final class CloseButton extends TextView {

	public InAppCloseButton.ButtonStyle style = InAppCloseButton.ButtonStyle.STYLE1;
	public int tint = Color.BLACK;

	public CloseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Close");
		setGravity(Gravity.CENTER);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}

	public void setStyle(InAppCloseButton.ButtonStyle style) {
		this.style = style;
		applyStyle();
	}

	public void setTint(int tint) {
		this.tint = tint;
		applyStyle();
	}

	/**
	 * Filled shapes carry white text on the tint; the others draw text and outline in the tint.
	 */
	public void applyStyle() {
		GradientDrawable shape = null;
		boolean filled = style == InAppCloseButton.ButtonStyle.STYLE2 || style == InAppCloseButton.ButtonStyle.STYLE4;
		if (style != InAppCloseButton.ButtonStyle.STYLE1) {
			shape = new GradientDrawable();
			boolean circle = style == InAppCloseButton.ButtonStyle.STYLE2 || style == InAppCloseButton.ButtonStyle.STYLE3;
			shape.setShape(circle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
			if (filled) {
				shape.setColor(tint);
			} else {
				shape.setStroke((int) (2 * getResources().getDisplayMetrics().density), tint);
			}
		}
		setBackground(shape);
		setTextColor(filled ? Color.WHITE : tint);
	}
}
