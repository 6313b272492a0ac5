/*
 * Holds a close button's style, color, action and layout alignment, read from a layout JSON object
 * or from a parcel. The style is kept as an enum that is parsed case-insensitively from JSON and
 * sent through the parcel by its enum name. The parcel constructor reads the four strings in the
 * same order that writeToParcel writes them.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppCloseButton implements Parcelable {

	public enum ButtonStyle { STYLE1, STYLE2, STYLE3, STYLE4, STYLE5 };

	public final ButtonStyle style;
	public final String color;
	public final String action;
	public final String layoutAlignment;

	public static final Parcelable.Creator<InAppCloseButton> CREATOR
									= new Parcelable.Creator<InAppCloseButton>() {
		public InAppCloseButton createFromParcel(Parcel in) {
			return new InAppCloseButton(in);
		}

		public InAppCloseButton[] newArray(int size) {
			return new InAppCloseButton[size];
		}
	};

	public InAppCloseButton(JSONObject layoutJsonObj) throws JSONException {
		// Style, color and layout_alignment are required; if any key is missing, its getter throws
		// JSONException.
		style = parseStyle(layoutJsonObj.getString("style"));
		color = layoutJsonObj.getString("color");

		if (layoutJsonObj.has("action")) {
			action = layoutJsonObj.getJSONObject("action").getString("android");
		} else {
			// A missing action becomes an empty string here, not null.
			action = "";
		}

		layoutAlignment = layoutJsonObj.getString("layout_alignment");
	}

	public InAppCloseButton(Parcel in) {
		layoutAlignment = in.readString();
		color = in.readString();
		action = in.readString();
		// valueOf restores the enum from the name written by style.name(), for example "STYLE4"
		// gives STYLE4.
		style = ButtonStyle.valueOf(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeString(layoutAlignment);
		dst.writeString(color);
		dst.writeString(action);
		dst.writeString(style.name());
	}

	/**
	 * Parses the style type from the style type value found within the JSONObject without regard
	 * to case
	 * @param type
	 * @return the converted style type
	 * @throws JSONException if the given style type is not STYLE1, STYLE2, STYLE3, STYLE4 or STYLE5
	 */
	public ButtonStyle parseStyle(String type) throws JSONException {
		// Case is ignored, so "Style5" maps to STYLE5.
		if (type.equalsIgnoreCase("style1")) {
			return ButtonStyle.STYLE1;
		} else if (type.equalsIgnoreCase("style2")) {
			return ButtonStyle.STYLE2;
		} else if (type.equalsIgnoreCase("style3")) {
			return ButtonStyle.STYLE3;
		} else if (type.equalsIgnoreCase("style4")) {
            return ButtonStyle.STYLE4;
        } else if (type.equalsIgnoreCase("style5")) {
            return ButtonStyle.STYLE5;
        } else {
			throw new JSONException("'style' having invalid values");
		}
	}

}
