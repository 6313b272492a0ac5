/*
 * Exercises the SDK's push notifications: channel and sender setup, the test-device update a new
 * token queues, a received payload shown and reported delivered, and taps that open its link or
 * relaunch the app. Taps are simulated by starting DorderiaActivity with the extras a
 * notification's intent carries.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import data.SdkUtils;
import renlevo.EventStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTestBase {

    static boolean serverGotPush(String subtype, long cid) {
        // Matches the push object's exact text in any event, so key order, spacing and the
        // numeric, unquoted cid all matter.
        return server.events.toString().contains("\"push\":{\"subtype\":\"" + subtype + "\",\"cid\":" + cid + "}");
    }

    DorderiaActivity tapNotification(Intent intent) {
        // setup creates, starts and resumes the activity, so callers can check right away whether
        // it is finishing.
        return Robolectric.buildActivity(DorderiaActivity.class, intent).setup().get();
    }

    @Test
    public void pushSetupMakesChannelAndTokenUpdatesTestDevice() throws Exception {
        Dorderia dorderia = initialize();
        dorderia.initializePushNotification("Offers", "12", "34");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Offers", manager.getNotificationChannel("default").getName().toString());
        assertEquals("12,34", SdkUtils.loadStringPref(app, "mkto.sender_id"));

        SdkUtils.storeBooleanPref(app, "mkto.testDevice", true);
        dorderia.setPushNotificationToken("token-1");
        // With the test-device flag set, a new token queues an update_test_device event; these
        // checks read the SDK's local event store, not the server.
        waitFor("update_test_device", () -> EventStore.getInstance(app).loadEvents().payload
                .contains("\"event_type\":\"update_test_device\""));
        assertTrue(EventStore.getInstance(app).loadEvents().payload.contains("\"push_token\":\"token-1\""));
    }

    @Test
    public void receivedPushIsShownAndReportedDelivered() throws Exception {
        Dorderia dorderia = initialize();
        dorderia.showPushNotification(new JSONObject("{\"title\":\"Sale\",\"message\":\"Half price\",\"cid\":7,\"action\":\"www.example.org\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the payload's cid, and its tap intent keeps the action exactly
        // as received, with no scheme added.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(7L, tap.getLongExtra("mkto.campaignId", 0));
        assertEquals("www.example.org", tap.getStringExtra("mkto.primary"));
        waitFor("delivered", () -> serverGotPush("delivered", 7));
    }

    @Test
    public void tappedPushReportsOpenAndOpensItsLink() throws Exception {
        initialize();
        Intent tap = new Intent(app, DorderiaActivity.class).putExtra("mkto.campaignId", 7L).putExtra("mkto.primary", "www.example.org");
        DorderiaActivity activity = tapNotification(tap);
        assertTrue(activity.isFinishing());
        assertEquals("http://www.example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor("opened", () -> serverGotPush("opened", 7));
    }

    @Test
    public void tappedPushWithoutLinkRelaunchesTheApp() throws Exception {
        initialize();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "com.example.HostActivity";
        // Registers a launcher activity for the app's package with the shadow package manager, so
        // the main launcher intent for this package resolves to a known class name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
        // With only a campaign id and no mkto.primary extra, the activity relaunches that launcher
        // activity and finishes.
        DorderiaActivity activity = tapNotification(new Intent(app, DorderiaActivity.class).putExtra("mkto.campaignId", 8L));
        assertTrue(activity.isFinishing());
        assertEquals("com.example.HostActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
