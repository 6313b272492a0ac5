/*
 * Builds a button description from a layout JSON object or from a parcel, and writes it back to a
 * parcel. A button with a non-null "uri" is treated as an image button, so its style, color,
 * gradient and border fall back to 0, null and false; otherwise those four keys are required. The
 * parcel constructor and writeToParcel must keep one field order. The style travels as a name
 * string and the five flags are packed into one boolean array.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import inapp.options.ButtonStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppButton implements Parcelable {

    public final String uri;
    public final int style;
    public String color;
    public final boolean gradient;
    public final boolean border;
    public final String text;
    public final int textSize;
    public final String textColor;
    public final boolean bold;
    public final boolean italic;
    public final boolean underline;
    public final String action;

    public static final Parcelable.Creator<InAppButton> CREATOR
                                    = new Parcelable.Creator<InAppButton>() {
        public InAppButton createFromParcel(Parcel in) {
            return new InAppButton(in);
        }

        public InAppButton[] newArray(int size) {
            return new InAppButton[size];
        }
    };

    /**
     * Any required key that is missing or has the wrong type makes the JSONObject getter throw
     * JSONException, so a half-built button is never returned.
     */
    public InAppButton(JSONObject layoutJsonObj) throws JSONException {
        if (layoutJsonObj.has("uri") && !layoutJsonObj.isNull("uri")) {
            uri = layoutJsonObj.getString("uri");
            style = 0;
            color = null;
            gradient = false;
            border = false;
        } else {
            uri = null;
            // The style name goes through the local parseStyle, so "Style2" gives 2 and any name
            // other than style1 to style3 throws.
            style = parseStyle(layoutJsonObj.getString("style"));
            color = layoutJsonObj.getString("color");
            gradient = layoutJsonObj.getBoolean("gradient");
            border = layoutJsonObj.getBoolean("border");
        }
        text = layoutJsonObj.getString("text");
        textSize = layoutJsonObj.getInt("text_size");
        textColor = layoutJsonObj.getString("text_color");
        bold = layoutJsonObj.getBoolean("bold");
        italic = layoutJsonObj.getBoolean("italic");
        underline = layoutJsonObj.getBoolean("underline");


        // Only the "android" entry of the nested action object is kept; without an "action" key
        // the action is null.
        if (layoutJsonObj.has("action")) {
            action = layoutJsonObj.getJSONObject("action").getString("android");
        } else {
            action = null;
        }

    }

    public InAppButton(Parcel in) {
        textSize = in.readInt();
        text = in.readString();
        color = in.readString();
        uri = in.readString();
        textColor = in.readString();
        action = in.readString();

        // A null name stands for style 0, which writeToParcel writes for image buttons.
        String buttonStyle = in.readString();
        if (buttonStyle != null) {
            style = ButtonStyle.parseStyle(buttonStyle);
        } else {
            style = 0;
        }

        // The array must be five long, matching what writeToParcel writes, because
        // Parcel.readBooleanArray rejects an array of a different length.
        boolean[] array = new boolean[5];
        in.readBooleanArray(array);

        bold = array[0];
        italic = array[1];
        underline = array[2];
        gradient = array[3];
        border = array[4];
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(textSize);
        dst.writeString(text);
        dst.writeString(color);
        dst.writeString(uri);
        dst.writeString(textColor);
        dst.writeString(action);
        String buttonStyle = null;
        // Style 0 gets no name; it is written as a null string and read back as 0.
        if (style != 0) {
            buttonStyle = ButtonStyle.name(style);
        }
        dst.writeString(buttonStyle);

        // The order here (bold, italic, underline, gradient, border) is the index order the parcel
        // constructor unpacks.
        boolean[] array = new boolean[] { bold, italic, underline, gradient, border };
        dst.writeBooleanArray(array);
    }

    /**
     * Parses the style type from the string style type value found within the JSONObject
     * @param type
     * @return the converted style type
     * @throws JSONException if the given style type is not STYLE1, STYLE2 or STYLE3
     */
    public final int parseStyle(String type) throws JSONException {
        if (type.equalsIgnoreCase("style1")) {
            return 1;
        } else if (type.equalsIgnoreCase("style2")) {
            return 2;
        } else if (type.equalsIgnoreCase("style3")) {
            return 3;
        } else {
            throw new JSONException("'style' having invalid values");
        }
    }

}
