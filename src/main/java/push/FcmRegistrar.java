/*
 * Saves push registration settings: it joins the sender ids and picks a channel name that defaults
 * to MKTO. It creates the notification channel on Android O and later, and stores both values in
 * preferences, where PushNotification reads the channel name back.
 */
package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import data.SdkUtils;

/**
 * Utility class to start the registration process for FCM
 * (Firebase Cloud Messaging)
 */
public final class FcmRegistrar {

    public static void register(Context context, String channelName, String... senderId) {

        String senderIds;
        // Ids are joined with commas, so ("a", "b") gives a,b; with no ids the stored value is
        // null.
        if (senderId.length == 0) {
            senderIds = null;
        } else {
            StringBuilder builder = new StringBuilder(senderId[0]);
            for (int i = 1; i < senderId.length; i++) {
                builder.append(',').append(senderId[i]);
            }
            senderIds = builder.toString();
        }

        // if both context and senderId are missing, return
        if (context == null && TextUtils.isEmpty(senderIds)) {
            Log.e("MKTO", "Failed to start FCM " +
                    "registration ");
            return;
        }
        if (TextUtils.isEmpty(channelName)) {
            channelName = "MKTO";
        }

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id default is the same one PushNotification posts to, so both places
                // must keep it unchanged.
                NotificationChannel channel = new NotificationChannel(
                        "default",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Dorderia notification ");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }

            }

            // The null check above lets a null context through when sender ids are given; the
            // exception that follows is caught below.
            SdkUtils.storePref(context, "mkto.sender_id", senderIds);
            SdkUtils.storePref(context, "mkto.channel_name", channelName);
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal.
            Log.e("MKTO", "Failed to start FCM " +
                    "registration " + e.getMessage());
        }
    }
}
