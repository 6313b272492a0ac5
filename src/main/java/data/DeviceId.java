/*
 * Supplies two device identifiers that persist across launches: a random install UUID, and a
 * test-device id that prefers a hashed hardware id. Each is cached in a static field after the
 * first lookup and saved to preferences, so later calls return the same value without computing it
 * again.
 */
package data;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.UUID;

public final class DeviceId {

    public static String uuid;
    public static String testDeviceUuid;


    /**
     * Fills the static uuid once per process. It takes the field if already set, then the saved
     * preference, and otherwise a fresh random UUID that is saved for later launches.
     */
    public DeviceId(Context ctx) {
        if (!TextUtils.isEmpty(uuid)) {
            return;
        }
        uuid = SdkUtils.loadStringPref(ctx, "mkto.uuid");

        if (!TextUtils.isEmpty(uuid)) {
            return;
        }

        if (TextUtils.isEmpty(uuid)) {
            uuid = generateUuid();
            SdkUtils.storePref(ctx, "mkto.uuid", uuid);
        }
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getUuid(Context ctx) {

        // The constructor is called only for its side effect on the static field.
        new DeviceId(ctx);

        return uuid;
    }

    public static String getTestDeviceUuid(Context ctx) {

        if (!TextUtils.isEmpty(testDeviceUuid)) {
            return testDeviceUuid;
        }

        testDeviceUuid = SdkUtils.loadStringPref(ctx, "mkto.test_device_uuid");

        if (!TextUtils.isEmpty(testDeviceUuid)) {
            return testDeviceUuid;
        }

        // Sources are tried in order: system property ro.serialno, then ANDROID_ID, then
        // Build.SERIAL. Each valid value is MD5-hashed so only the hash is stored, and a random
        // UUID is the last resort.
        String deviceId = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Reflection reaches a hidden platform class; any failure there is swallowed and the
            // next source is tried.
            String serialNumber = (String) get.invoke(c, "ro.serialno");
            if (isValidId(serialNumber)) {
                deviceId = SdkUtils.md5(serialNumber);
            }
        } catch (Exception e) {
        }

        testDeviceUuid = deviceId;

        if (TextUtils.isEmpty(testDeviceUuid)) {

            // Try ANDROID_ID
            String androidId = null;

            if (ctx != null) {
                androidId = Settings.Secure.getString(ctx.getContentResolver(),
                        "android_id");
            }

            if (isValidId(androidId)) {
                deviceId = SdkUtils.md5(androidId);
            }

        }

        // deviceId keeps any hashed value found by an earlier source, so this reassignment does
        // not clear it.
        testDeviceUuid = deviceId;

        if (TextUtils.isEmpty(testDeviceUuid)) {

            // Try Build.SERIAL
            String serialNumber = null;

            try {
                serialNumber = (String) Class.forName("android.os.Build")
                        .getDeclaredField("SERIAL").get(null);
                if (isValidId(serialNumber)) {
                    deviceId = SdkUtils.md5(serialNumber);
                }
            } catch (Exception e) {

            }

        }

        testDeviceUuid = deviceId;

        if (TextUtils.isEmpty(testDeviceUuid)) {

            testDeviceUuid = UUID.randomUUID().toString();
        }

        SdkUtils.storePref(ctx, "mkto.test_device_uuid",
                testDeviceUuid);

        return testDeviceUuid;
    }

    /**
     * Rejects null, ids shorter than four characters, "unknown", a known emulator value, and ids
     * made of one repeated character.
     */
    public static boolean isValidId(String id) {
        if (id == null) {
            return false;
        }

        if (id.length() < 4) {
            return false;
        }

        if (id.equalsIgnoreCase("unknown")) {
            return false;
        }

        // emulators use this value as ANDROID_ID
        if (id.equalsIgnoreCase("9774d56d682e549c")) {
            return false;
        }

        int firstChar = 0;
        int charCount = 0;
        for (int i = 0; i < id.length(); i++) {
            int tmp = id.codePointAt(i);
            if (i == 0) {
                firstChar = tmp;
            }
            if (firstChar == tmp) {
                charCount++;
            }
        }

        // A count equal to the length means every character matched the first. For example,
        // 00000000 counts 8 of 8 and is rejected, while abcd counts 1 of 4 and passes.
        if (charCount == id.length()) {
            return false;
        }

        return true;
    }

}
