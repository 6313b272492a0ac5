/*
 * Collects descriptive fields of a user action into a JSON object under the four fixed labels
 * below. Each setter goes through putActionField, so a later call with the same key replaces the
 * earlier value.
 */
package com.dorderia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DorderiaActionMetaData extends JSONObject {

    public static final String KEY_ACTION_TYPE = "Action Type";
    public static final String KEY_ACTION_DETAILS = "Action Details";
    public static final String KEY_ACTION_METRIC = "Action Metric";
    public static final String KEY_ACTION_LENGTH = "Action Length";

    public void setActionType(String actionType) {
        putActionField(KEY_ACTION_TYPE, actionType);
    }

    public void setActionDetails(String actionDetails) {
        putActionField(KEY_ACTION_DETAILS, actionDetails);
    }

    public void setActionMetric(String actionMetric) {
        putActionField(KEY_ACTION_METRIC, actionMetric);
    }

    public void setActionLength(String actionLength) {
        putActionField(KEY_ACTION_LENGTH, actionLength);
    }

    /**
     * putOpt ignores a null value, so passing null keeps whatever the field held before; a
     * JSONException is logged, not thrown.
     */
    public final void putActionField(String fieldName, String fieldValue) {
        try {
            putOpt(fieldName, fieldValue);
        } catch (JSONException e) {
            Log.e("MKTO", "Value for Field " + fieldName + " is a non-finite number.");
        }
    }

}
