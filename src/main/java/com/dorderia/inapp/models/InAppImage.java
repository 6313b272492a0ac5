/*
 * Describes an image section (uri, optional scale type, corner radius, margin, border and action),
 * built from JSON or from a parcel. The JSON constructor requires a non-null uri and accepts a
 * missing scale_type as null. The parcel form writes the strings first and the three ints after
 * them, and the parcel constructor must read them in exactly that order.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppImage implements Parcelable {

	public enum ScaleType { BOTH, WIDTH, HEIGHT }

	public final String uri;
	public final ScaleType scaleType;
	public final int radius;
	public final int margin;
	public final String borderColor;
	public final int borderWidth;
	public final String action;

	public static final Parcelable.Creator<InAppImage> CREATOR = new Parcelable.Creator<InAppImage>() {

		@Override
		public InAppImage[] newArray(int size) {
			return new InAppImage[size];
		}

		@Override
		public InAppImage createFromParcel(Parcel source) {
			return new InAppImage(source);
		}
	};

	public InAppImage(JSONObject jsonObject) throws JSONException {
		// isNull is true both for an absent key and for a JSON null, so either case is rejected
		// here before getString runs.
		if (jsonObject.isNull("uri")) {
			throw new JSONException("'uri' is null for the image view");
		}

		uri = jsonObject.getString("uri");
		if (jsonObject.has("scale_type")) {
			// Case is ignored, for example "Width" gives ScaleType.WIDTH; an unknown value throws
			// JSONException.
			scaleType = parseScaleType(jsonObject.getString("scale_type"));
		} else {
			scaleType = null;
		}
		// margin, radius, border_color and border_width are required; if any one is missing, its
		// getter throws JSONException.
		margin = jsonObject.getInt("margin");
		radius = jsonObject.getInt("radius");
		borderColor = jsonObject.getString("border_color");
		borderWidth = jsonObject.getInt("border_width");

		if (jsonObject.has("action")) {
			action = jsonObject.getJSONObject("action").getString("android");
		} else {
			action = null;
		}
	}

	public InAppImage(Parcel in) {
		uri = in.readString();
		// the scale type is written as null when it is not set
		final String scaleTypeName = in.readString();
		scaleType = scaleTypeName != null ? ScaleType.valueOf(scaleTypeName) : null;
		borderColor = in.readString();
		action = in.readString();

		// The ints are read after the four strings, in the order radius, margin, border width, as
		// writeToParcel writes them.
		radius = in.readInt();
		margin = in.readInt();
		borderWidth = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeString(uri);

		// An unset scale type is written as a null string, so the parcel constructor can restore
		// it as null instead of passing it to valueOf.
		if (scaleType != null) {
			dst.writeString(scaleType.name());
		} else {
			dst.writeString(null);
		}

		dst.writeString(borderColor);
		dst.writeString(action);

		dst.writeInt(radius);
		dst.writeInt(margin);
		dst.writeInt(borderWidth);
	}

	/**
	 * Parses the scale_type from the scale type value found within the JSONObject without
	 * regard to case
	 * @param type
	 * @return the converted scale type
	 * @throws JSONException if the given scale type is not BOTH, WIDTH or HEIGHT
	 */
	public ScaleType parseScaleType(String type) throws JSONException {
		if (type.equalsIgnoreCase("both")) {
			return ScaleType.BOTH;
		} else if (type.equalsIgnoreCase("height")) {
			return ScaleType.HEIGHT;
		} else if (type.equalsIgnoreCase("width")) {
			return ScaleType.WIDTH;
		} else {
			throw new JSONException("'scale_type' having invalid values");
		}
	}

}
