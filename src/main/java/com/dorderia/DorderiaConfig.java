/*
 * Holds app-supplied settings in two plain holders: notification icons, and the four values of
 * secure mode, whose check is delegated to SdkUtils.isValidConfig.
 */
package com.dorderia;

import android.graphics.Bitmap;
import android.util.Log;

import data.SdkUtils;

public class DorderiaConfig {

    public static class Notification {
        /**
         * -1 means no small icon was chosen; the setter ignores negative ids, so this default can
         * only be replaced by a non-negative id.
         */
        private int notificationSmallIcon = -1;
        private Bitmap notificationLargeIcon;

        public void setNotificationLargeIcon(Bitmap bitmap) {
            // A null bitmap is logged and leaves any earlier icon in place.
            if (bitmap != null) {
                this.notificationLargeIcon = bitmap;
            } else {
                Log.e("MKTO", "Invalid notification icon");
            }
        }

        public Bitmap getNotificationLargeIcon() {
            return notificationLargeIcon;
        }

        public void setNotificationSmallIcon(int resource) {
            if (resource > -1) {
                this.notificationSmallIcon = resource;
            }
        }

        public int getNotificationSmallIcon() {
            return notificationSmallIcon;
        }
    }

    public static class SecureMode {
        private String accessKey;
        private String signature;
        /**
         * Stays 0 until setTimestamp is called, and is passed to isValidConfig as it is.
         */
        private long timestamp;
        private String email;

        public void setAccessKey(String accessKey) {
            this.accessKey = accessKey;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        /**
         * Validity is recomputed on each call, so it reflects the latest values set.
         */
        public boolean isValid() {
            return SdkUtils.isValidConfig(accessKey, signature, timestamp, email);
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getSignature() {
            return signature;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getEmail() {
            return email;
        }
    }
}
