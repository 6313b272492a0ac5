package device;

import android.content.Context;

import data.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device state sent with the init event.
 */
public final class DeviceInfo {

    /**
     * Build and network information, and the last location when one is known.
     */
    public static JSONObject getInfo(Context context) {
        final JSONObject info = new JSONObject();
        try {
            info.put("build", SdkUtils.getBuildInfo());
            info.put("network", SdkUtils.getNetworkInfo(context));
            // putOpt leaves the key out when there is no location.
            info.putOpt("location", SdkUtils.getLocationInfo(context));
        } catch (JSONException e) {
        }
        return info;
    }
}
