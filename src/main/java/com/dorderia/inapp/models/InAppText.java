package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text block. In JSON every key except "action" is required.
 */
public class InAppText implements Parcelable {

	public final String text;
	public int size;
	public final String color;
	public final String alignment;
	public final boolean bold;
	public final boolean italic;
	public final boolean underline;
	public final String action;

	public static final Parcelable.Creator<InAppText> CREATOR
									= new Parcelable.Creator<InAppText>() {
		public InAppText createFromParcel(Parcel in) {
			return new InAppText(in);
		}

		public InAppText[] newArray(int size) {
			return new InAppText[size];
		}
	};

	public InAppText(JSONObject layoutJsonObject) throws JSONException {
		text = layoutJsonObject.getString("text");
		size = layoutJsonObject.getInt("size");
		color = layoutJsonObject.getString("color");
		alignment = layoutJsonObject.getString("alignment");
		bold = layoutJsonObject.getBoolean("bold");
		italic = layoutJsonObject.getBoolean("italic");
		underline = layoutJsonObject.getBoolean("underline");

		if (layoutJsonObject.has("action")) {
			action = layoutJsonObject.getJSONObject("action").getString("android");
		} else {
			action = null;
		}
	}

	/**
	 * Read order mirrors writeToParcel: size, text, action, color, alignment, then three flags.
	 * Swapping two string writes would silently swap fields.
	 */
	public InAppText(Parcel in) {
		size = in.readInt();
		text = in.readString();
		action = in.readString();
		color = in.readString();
		alignment = in.readString();
		// The length must equal the three flags written.
		boolean[] array = new boolean[3];
		in.readBooleanArray(array);

		bold = array[0];
		italic = array[1];
		underline = array[2];
	}

	@Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
		dst.writeInt(size);
		dst.writeString(text);
		dst.writeString(action);
		dst.writeString(color);
		dst.writeString(alignment);
		boolean[] array = new boolean[] { bold, italic, underline };
		dst.writeBooleanArray(array);
    }

}
