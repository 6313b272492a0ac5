/*
 * Turns a campaign JSON object into a system notification that opens DorderiaActivity with the
 * campaign id and action. The constructor copies title, message and action. show fills a missing
 * title and icon from the app's own label and icon, then posts the result of buildNotification
 * under the campaign id. buildNotification reads the channel name stored by FcmRegistrar and the
 * SDK notification config for icons.
 */
package push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActivity;
import com.dorderia.DorderiaConfig;
import com.dorderia.errors.MktoException;

import data.SdkUtils;

import org.json.JSONObject;

/**
 * PushNotification class is used to display push notifications on the device.
 */

public final class PushNotification {
    public String title = null;
    public String message = null;
    public String action = null;
    /**
     * Fallback small icon. show replaces it with the app's icon, and a configured small icon
     * overrides it in buildNotification.
     */
    public int icon = android.R.drawable.sym_def_app_icon;

    public PushNotification(JSONObject campaign) {
        // optString yields an empty string for a missing key, so title, message and action are
        // non-null after construction. An empty title is replaced by the app label later, in show.
        setTitle(campaign.optString("title"));
        setMessage(campaign.optString("message"));
        setAction(campaign.optString("action"));
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public final void setTitle(CharSequence s) {
        // A value is kept only while the title is still null or empty, so later calls cannot
        // overwrite a real title.
        if (TextUtils.isEmpty(this.title) && s != null) {
            this.title = s.toString();
        }
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void show(Context context, long campaignId) throws MktoException {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
            CharSequence appTitle = context.getPackageManager().getApplicationLabel(
                    ai);
            // An empty title, such as one from a campaign with no title key, falls back to the
            // app's label.
            if (TextUtils.isEmpty(this.title) && appTitle != null) {
                this.title = appTitle.toString();
            }
            // An icon of 0 means the app declares none, so the platform default icon stays.
            if (ai.icon > 0) {
                this.icon = ai.icon;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MKTO", "Failed to get application info");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                final Notification notification = buildNotification(context, campaignId);
                // The notification id is the campaign id cast to int, so posting the same campaign
                // again replaces its earlier notification. Ids beyond int range keep only their
                // low 32 bits.
                nm.notify((int) campaignId, notification);
                Log.i("MKTO", "Push notification shown to the user.");
            } catch (Exception e) {
                throw new MktoException("Failed to show push notification");
            }
        } else {
            Log.e("MKTO", "Dorderia SDK supports devices having Android Version " +
                    "ICE_CREAM_SANDWICH and Above.");
        }
    }

    @SuppressWarnings("unused")
    public final Notification buildNotification(Context context, long id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        Intent notificationIntent = new Intent(context, DorderiaActivity.class);
        // An empty action adds no extra, so the intent then carries only the campaign id.
        if (!TextUtils.isEmpty(action)) {
            notificationIntent.putExtra("mkto.primary", action);
        }
        notificationIntent.putExtra("mkto.campaignId", id);
        notificationIntent.setAction("mkto.dummyAction");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The campaign id is also the request code, and FLAG_CANCEL_CURRENT replaces any older
            // PendingIntent with the same code, so each campaign's tap carries its own extras.
            // Android 12 and later require an explicit mutability flag, hence FLAG_IMMUTABLE.
            contentIntent = PendingIntent.getActivity(context, (int) id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, (int) id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);

        String channelName = SdkUtils.loadStringPref(context, "mkto.channel_name");
        if (TextUtils.isEmpty(channelName)) {
            channelName = "MKTO";
        }

        Log.i("MKTO", "Push Notification Channel Name :- " + channelName);

        // From Android O a notification needs a channel, so the channel is created and the builder
        // is recreated on it. Creating a channel that already exists only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "default",
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, "default")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (title != null) {
            builder.setContentTitle(title);
            builder.setTicker(title);
        }

        if (message != null) {
            builder.setContentText(message);
        }
        Bitmap largeIcon = null;
        // -1 marks that no small icon is configured, so the icon set in show is used unless the
        // config returns 0 or more.
        int smallIcon = -1;
        DorderiaConfig.Notification config = Dorderia.getInstance(context).getNotificationConfig();
        if (config != null) {
            Log.i("MKTO", "Applying notification configuration");
            smallIcon = config.getNotificationSmallIcon();
            largeIcon = config.getNotificationLargeIcon();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }
        builder.setDefaults(
                Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE |
                        Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon((smallIcon >= 0) ? smallIcon : this.icon);

        builder.setAutoCancel(true);
        // getNotification is the builder method for devices before Jelly Bean, where build is not
        // available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        // Auto-cancel is set on the builder and again on the flags, so tapping the notification
        // removes it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        return notification;
    }
}
