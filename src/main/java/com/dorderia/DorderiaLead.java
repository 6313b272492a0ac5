/*
 * Builds a lead record as a JSON object keyed by the field names below. Every named setter goes
 * through putLeadField, which cuts values longer than 200 characters and logs errors instead of
 * throwing; setCustomField applies the same rule to any key. setEmail alone can refuse input,
 * throwing MktoException when SdkUtils.isValidEmail rejects the address.
 */
package com.dorderia;

import android.util.Log;

import data.SdkUtils;
import com.dorderia.errors.MktoException;

import org.json.JSONException;
import org.json.JSONObject;

public class DorderiaLead extends JSONObject {

    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_POSTAL_CODE = "postalCode";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_TWITTER = "twitterId";
    public static final String KEY_FACEBOOK = "facebookId";
    public static final String KEY_LINKEDIN = "linkedinId";
    public static final String KEY_LEAD_SOURCE = "leadSource";
    public static final String KEY_BIRTHDAY = "dateOfBirth";
    public static final String KEY_FACEBOOK_PROFILE_URL = "facebookProfileURL";
    public static final String KEY_FACEBOOK_PROFILE_PIC = "facebookPhotoURL";

    /**
     * For keys beyond the fixed set; setting the same key twice keeps only the later value.
     */
    public void setCustomField(String key, String value) {

        // A 250-character value keeps its first 200 characters; shorter values and null pass
        // through unchanged.
        if (value != null && value.length() > 200) {
            value = value.substring(0, 200);
            Log.e("MKTO", "Truncating field " + key + " to 100 characters");
        }

        try {
            // putOpt ignores a null value, so passing null leaves any earlier value for the key in
            // place.
            this.putOpt(key, value);

        } catch (JSONException exception) {
            Log.e("MKTO", "Value for Field " + key + " is a non-finite number.");
        }
    }

    public void setFirstName(String firstName) {
        putLeadField(KEY_FIRST_NAME, firstName);
    }

    public void setLastName(String lastName) {
        putLeadField(KEY_LAST_NAME, lastName);
    }


    public void setAddress(String address) {
        putLeadField(KEY_ADDRESS, address);
    }


    public void setCity(String city) {
        putLeadField(KEY_CITY, city);
    }


    public void setState(String state) {
        putLeadField(KEY_STATE, state);
    }

    public void setCountry(String country) {
        putLeadField(KEY_COUNTRY, country);
    }

    public void setPostalCode(String postalCode) {
        putLeadField(KEY_POSTAL_CODE, postalCode);
    }


    public void setGender(String gender) {
        putLeadField(KEY_GENDER, gender);
    }


    /**
     * On a rejected address the object is left unchanged, and the caller must handle the
     * exception.
     */
    public void setEmail(String email) throws MktoException {
        if (SdkUtils.isValidEmail(email)) {
            putLeadField(KEY_EMAIL, email);
        } else {
            throw new MktoException("Invalid email address");
        }
    }


    public void setTwitterId(String twitterId) {
        putLeadField(KEY_TWITTER, twitterId);
    }


    public void setFacebookId(String facebookId) {
        putLeadField(KEY_FACEBOOK, facebookId);
    }


    public void setLinkedinId(String linkedinId) {
        putLeadField(KEY_LINKEDIN, linkedinId);
    }


    public void setLeadSource(String leadSource) {
        putLeadField(KEY_LEAD_SOURCE, leadSource);
    }


    /**
     * The birthday is stored as the caller's string, with no format check here.
     */
    public void setBirthDay(String birthDay) {
        putLeadField(KEY_BIRTHDAY, birthDay);
    }


    public void setFacebookProfileURL(String facebookProfileURL) {
        putLeadField(KEY_FACEBOOK_PROFILE_URL, facebookProfileURL);
    }


    public void setFacebookProfilePicURL(String facebookProfilePicURL) {
        putLeadField(KEY_FACEBOOK_PROFILE_PIC, facebookProfilePicURL);
    }

    /**
     * Final, so subclasses cannot bypass the 200-character cut for the named fields; a
     * 201-character value stores characters 0 to 199.
     */
    public final void putLeadField(String fieldName, String fieldValue) {
        if (fieldValue != null && fieldValue.length() > 200) {
            fieldValue = fieldValue.substring(0, 200);
            Log.e("MKTO", "Truncating field " + fieldName + " to 100 characters");
        }

        // A JSONException is logged, so the setters never pass it to the caller.
        try {
            this.putOpt(fieldName, fieldValue);
        } catch (JSONException exception) {
            Log.e("MKTO", "Value for Field " + fieldName + " is a non-finite number.");
        }
    }

}
