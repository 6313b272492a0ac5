package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background of a message: a colour, or an image over it, with radius and border. In JSON,
 * "radius", "border_width" and "border_color" are required.
 */
public final class InAppBackground implements Parcelable {

	public final String color;
	public final int radius;
	public final int borderWidth;
	public final String borderColor;
	public final String imageUri;
	public final String link;

	public static final Parcelable.Creator<InAppBackground> CREATOR
									= new Parcelable.Creator<InAppBackground>() {
		public InAppBackground createFromParcel(Parcel in) {
			return new InAppBackground(in);
		}

		public InAppBackground[] newArray(int size) {
			return new InAppBackground[size];
		}
	};

	public InAppBackground(JSONObject jsonObject) throws JSONException {
		color = jsonObject.isNull("color") ? null : jsonObject.getString("color");
		radius = jsonObject.getInt("radius");
		borderWidth = jsonObject.getInt("border_width");
		borderColor = jsonObject.getString("border_color");
		imageUri = jsonObject.isNull("uri") ? null : jsonObject.getString("uri");

		if (jsonObject.has("action")) {
			link = jsonObject.getJSONObject("action").getString("android");
		} else {
			link = null;
		}
	}

	/**
	 * Read order mirrors writeToParcel: colour, border colour, image, link, then radius and
	 * border width.
	 */
	public InAppBackground(Parcel in) {
		color = in.readString();
		borderColor = in.readString();
		imageUri = in.readString();
		link = in.readString();
		radius = in.readInt();
		borderWidth = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeString(color);
		dst.writeString(borderColor);
		dst.writeString(imageUri);
		dst.writeString(link);
		dst.writeInt(radius);
		dst.writeInt(borderWidth);
	}
}
