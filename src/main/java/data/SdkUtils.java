package data;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK utility class.
 */
public final class SdkUtils {

    /**
     * Remove sharedpreference based on key given.
     *
     * @param context The context.
     * @param key The key value.
     */
    public static void removePref(final Context context, final String key) {
        if (context != null && !TextUtils.isEmpty(key)) {
            // Every preference helper uses this one private file. A key written with one type and
            // read with another takes the ClassCastException path in the loaders.
            final SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // commit writes synchronously, so a following load sees the change. Its boolean result
            // is ignored.
            editor.commit();
        }
    }

    /**
     * Store sharedpreference.
     *
     * @param context The context.
     * @param key The key to store.
     * @param value The value of key to store.
     */
    public static void storePref(final Context context, final String key,
                                 final String value) {
        // A null value is skipped rather than clearing the key; use removePref to delete.
        if (context != null && !TextUtils.isEmpty(key) && value != null) {
            final SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Load sharedpreference for given key.
     *
     * @param context The context.
     * @param key The key value.
     * @return The value of the key, an empty string if key not found, or null if the
     *         context is null or the stored value is not a string.
     */
    public static String loadStringPref(final Context context, final String key) {
        if (context != null) {
            final SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile",
                    Context.MODE_PRIVATE);
            try {
                // A missing key gives "", and a non-string value under the key falls through to
                // null.
                return prefs.getString(key, "");
            } catch (ClassCastException e) { }
        }
        return null;
    }

    /**
     * Returns false when the context is null, the key is absent, or the stored value is not a
     * boolean.
     */
    public static boolean loadBooleanPref(final Context context, final String key) {
        boolean val = false;
        if (context != null) {
            final SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile",
                    Context.MODE_PRIVATE);
            try {
                val = prefs.getBoolean(key, val);
            } catch (ClassCastException e) { }
        }

        return val;
    }

    /**
     * Set a boolean preference value.
     *
     * @param context The context.
     * @param key The key value.
     * @param val The value.
     */
    public static void storeBooleanPref(final Context context, final String key,
                                        final boolean val) {
        if (context != null && !TextUtils.isEmpty(key)) {
            final SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, val);
            editor.commit();
        }
    }

    /**
     * Load long preference for given key.
     *
     * @param context The context.
     * @param key The key value.
     * @param defaultValue The default value.
     * @return The value of the key or default value if key not found.
     */
    public static long loadLongPref(final Context context, final String key,
                                           final long defaultValue) {
        long val = defaultValue;
        if (context != null) {
            final SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile",
                    Context.MODE_PRIVATE);
            try {
                // A value stored under another type falls back to defaultValue.
                return prefs.getLong(key, val);
            } catch (ClassCastException e) { }
        }
        return val;
    }

    /**
     * Set a long preference value.
     *
     * @param context The context.
     * @param key The key value.
     * @param val The value.
     */
    public static void storeLongPref(final Context context, final String key,
                                     final long val) {
        if (context != null && !TextUtils.isEmpty(key)) {
            final SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, val);
            editor.commit();
        }
    }


    /**
     * Generate MD5 hash for given text.
     *
     * @param text Text to generate hash.
     * @return MD5 hash code.
     */
    public static String md5(final String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = text.getBytes("UTF-8");
            byte [] nonNullBytes = bytes != null ? bytes : new byte[0];
            digest.update(nonNullBytes, 0, nonNullBytes.length);
            nonNullBytes = digest.digest();
            return toHex(nonNullBytes);
        } catch (final NoSuchAlgorithmException e) {
        } catch (final UnsupportedEncodingException e) {
        }
        // Reached only when MD5 or UTF-8 is unavailable on the platform.
        return null;
    }

    /**
     * Convert bytes to a lowercase hex string.
     */
    public static String toHex(byte[] ary) {
        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < ary.length; i++) {
            // high nibble first, then low nibble
            int value = (ary[i] >>> 4) & 0x0F;
            // The body runs exactly twice: halves is 0 on the first check and 1 on the second, so
            // every byte yields two characters and the result is 2 × ary.length long, or "" for an
            // empty array.
            int halves = 0;
            do {
                if (value >= 0 && value <= 9) {
                    hexString.append((char) (value + '0'));
                } else {
                    // Nibbles 10 to 15 map to 'a' to 'f', so 11 gives 'b' and byte 0xAB gives
                    // "ab".
                    hexString.append((char) (value - 10 + 'a'));
                }
                value = ary[i] & 0x0F;
            } while (halves++ < 1);
        }
        return hexString.toString();
    }

    /**
     * Get app version code.
     *
     * @param context The context.
     * @return App version code.
     */
    public static String getVersionCode(final Context context) {
        // Stays "unknown" for a null context or any lookup failure. Otherwise it holds the decimal
        // version code, such as "42".
        String versionCode = "unknown";
        try {
            if (context != null) {
                final PackageManager pm = context.getPackageManager();
                final PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                versionCode = Integer.toString(info.versionCode);
            }
        } catch (Exception e) {
            Log.w("MKTO", "VersionNotFoundException");
        }
        return versionCode;
    }

    /**
     * Get build information.
     *
     * @return JSON object containing build information.
     */
    public static JSONObject getBuildInfo() {
        JSONObject buildObj = new JSONObject();
        try {
            buildObj.put("brand", Build.BRAND);
            buildObj.put("product", Build.PRODUCT);
            buildObj.put("sdk", Build.VERSION.RELEASE);
            buildObj.put("api-level", Build.VERSION.SDK_INT);
            buildObj.put("build", Build.ID);

            final Locale currentLocale = Locale.getDefault();
            if (currentLocale != null) {
                buildObj.put("locale", currentLocale.toString());
                buildObj.put("language", currentLocale.getLanguage());
                buildObj.put("locale_country", currentLocale.getCountry());
                buildObj.put("language_variant", currentLocale.getVariant());
                // getISO3Country and getISO3Language throw when no three-letter code exists. The
                // catch below then leaves later keys unset, while keys already put stay in the
                // object.
                buildObj.put("locale_iso3_country", currentLocale.getISO3Country());
                buildObj.put("locale_iso3_language", currentLocale.getISO3Language());
            }
        } catch (Exception ex) {
            Log.w("MKTO", "Failed to get build information");
        }
        return buildObj;
    }

    /**
     * Get information about network.
     *
     * @param context The context.
     * @return JSON object containing information about network.
     */
    public static JSONObject getNetworkInfo(final Context context) {
        final JSONObject networkObj = new JSONObject();
        try {
            String phoneType = "";
            final int type = ((TelephonyManager)context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
            switch (type) {
                case (TelephonyManager.PHONE_TYPE_GSM):
                    phoneType = "GSM";
                    break;
                case (TelephonyManager.PHONE_TYPE_NONE):
                    phoneType = "NONE";
                    break;
                case (TelephonyManager.PHONE_TYPE_CDMA):
                    phoneType = "CDMA";
                    break;
                // Every phone type other than GSM, NONE and CDMA is reported as UNKNOWN.
                default:
                    phoneType = "UNKNOWN";
            }

            String carrier = "n/a";
            final TelephonyManager tmgr = (TelephonyManager)context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tmgr != null) {
                carrier = tmgr.getNetworkOperatorName();
            }
            networkObj.put("service_provider", carrier);
            networkObj.put("phone_type", phoneType);

            final ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo ninfo = cm.getActiveNetworkInfo();
            if (ninfo != null) {
                networkObj.put("availability", ninfo.isAvailable());
                networkObj.put("on_roaming", ninfo.isRoaming());
                networkObj.put("is_connected", ninfo.isConnected());
                // An empty string means an active network exists but is not connected.
                networkObj.put("connection_type", (ninfo.isConnected() ?
                    ninfo.getTypeName() : ""));
            } else {
                // With no active network, connection_type is left out entirely, not set to "".
                networkObj.put("availability", false);
                networkObj.put("is_connected", false);
                networkObj.put("on_roaming", false);
                Log.w("MKTO", "unable to find network connection");
            }
        } catch (final  JSONException e) {
        } catch (final Exception e) {
            Log.w("MKTO", "Add " + Manifest.permission.ACCESS_NETWORK_STATE
                    + " in manifest for detailed network information.");
        }
        return networkObj;
    }

    /**
     * Returns false for a null context. Otherwise it reports whether this package holds the
     * permission.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            int permRes = pm.checkPermission(permission, context.getPackageName());
            return permRes == PackageManager.PERMISSION_GRANTED;
        } else {
            return false;
        }
    }

    /**
     * Get location information.
     *
     * @param context The context.
     * @return JSON object containing location information.
     */
    public static JSONObject getLocationInfo(final Context context) {
        final JSONObject json = new JSONObject();
        Location location = null;

        try {
            // Either permission is enough because only NETWORK_PROVIDER is queried below.
            if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                try {
                    final LocationManager locationManager =
                            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                    Log.e("MKTO", "Failed to get location");
                }
            }

            // Callers get null, not an empty object, when permission is missing or no last fix
            // exists.
            if (location == null) {
                return null;
            }

            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
        } catch (Exception e) {
            Log.e("MKTO", "Error getting location");
            return null;
        }

        return json;
    }

    /**
     * Handle blocked response.
     * When response is blocked,
     * this method will write a blocked flag
     * and retry timestamp into Shared Preference.
     *
     * @param context The context.
     * @param response The HTTP response object.
     */
    public static void handleBlockedResponse(final Context context, final JSONObject response) {
        if (response.optBoolean("blocked", false)) {
            final String versionCode = SdkUtils.getVersionCode(context);
            // The flag key includes the current version code, so version code 42 writes
            // "42blocked", and a build with a new version code starts unblocked. If the code
            // cannot be read, the key is "unknownblocked".
            SdkUtils.storeBooleanPref(context, versionCode + "blocked",
                    true);
            // optLong gives 0 when the field is absent or not numeric, and that selects the
            // fallback below.
            long retryTimeStamp = response.optLong("retry_timestamp", 0);
            if (retryTimeStamp > 0) {
                SdkUtils.storeLongPref(context, "retry_timestamp", retryTimeStamp);
            } else {
                retryTimeStamp = System.currentTimeMillis();
                // 86400000 ms is 24 hours, so a missing or non-positive retry time means a retry
                // one day from now.
                retryTimeStamp += 86400000L;
                SdkUtils.storeLongPref(context, "retry_timestamp", retryTimeStamp);
            }
        }
    }

    /**
     * Convert density pixels to pixels.
     *
     * @param dp The density pixel’s value to convert.
     * @return Number of physical pixels.
     */
    public static float dpToPx(final int dp) {
        // Uses the system display density, not an app context. For example, 16 dp at density 2.0
        // gives 32.0 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Get device name.
     *
     * @return The device name.
     */
    public static CharSequence getDeviceName() {
        // Joins brand, manufacturer and model with underscores. The result is a String.
        return new StringBuilder().append(Build.BRAND)
                .append("_").append(Build.MANUFACTURER)
                .append("_").append(Build.MODEL).toString();
    }

    /**
     * Validate given email.
     *
     * @param target The email to validate.
     * @return true if valid, false if not valid.
     */
    public static final boolean isValidEmail(final CharSequence target) {
        boolean isValid = false;
        // Null or empty input returns false without running the pattern.
        if (!TextUtils.isEmpty(target)) {
            isValid = Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
        return isValid;
    }

    /**
     * Validate the secure mode credentials.
     *
     * @param accessKey The access key.
     * @param signature The signature.
     * @param timestamp The timestamp.
     * @param email The email.
     * @return true if valid, false if not valid.
     */
    public static boolean isValidConfig(final String accessKey, final String signature,
                                        final long timestamp, final String email) {
        // Only timestamp 0 is rejected; negative timestamps pass.
        return !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(signature)
                && timestamp != 0 && !TextUtils.isEmpty(email);
    }

    /**
     * Log for missing application.
     */
    public static void logMissingApplication() {
        Log.e("MKTO", "Failed to get Application from appContext");
    }

    /**
     * Add the SDK's request headers to the given connection.
     */
    public static HttpsURLConnection applyRequestHeaders(final Context context,
                                                         final HttpsURLConnection conn) {
        conn.setRequestProperty("p", "android");
        // With no stored key this sends an empty "sec" header.
        conn.setRequestProperty("sec", SdkUtils.loadStringPref(context,
                "mkto.secretkey"));
        conn.setRequestProperty("sdkvr", Integer.toString(7));
        conn.setRequestProperty("appbd",
                "Framework type: " + SdkUtils.loadStringPref(context,
                        "makt_framework_type") + ", SDK Version:" + "0.8.13");

        String versionCode = "unknown";
        try {
            if (context != null) {
                final PackageManager pm = context.getPackageManager();
                final PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                // This header carries versionName, while getVersionCode and the blocked flag use
                // the integer versionCode.
                versionCode = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("MKTO", "VersionNotFoundException");
        }
        conn.setRequestProperty("appver", versionCode);
        conn.setRequestProperty("uuid", DeviceId.getUuid(context));
        conn.setRequestProperty("tduuid", DeviceId.getTestDeviceUuid(context));

        final String timezoneId = TimeZone.getDefault().getID();
        conn.setRequestProperty("tz", timezoneId);

        final String language = Locale.getDefault().getLanguage();
        conn.setRequestProperty("lc", language);

        // Holds "" until an ETag has been stored, so the first request sends an empty
        // If-None-Match.
        final String eTag = SdkUtils.loadStringPref(context, "initETag");
        conn.setRequestProperty("If-None-Match", eTag);
        return conn;
    }

}
