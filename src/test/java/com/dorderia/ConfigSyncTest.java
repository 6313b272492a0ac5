/*
 * Tests the config sync against the stub server. Campaigns should be stored together with their
 * ETag and images, and an unchanged config answered with 304 should reapply nothing. Paused,
 * stopped and expired campaigns should leave the triggerable map, and a blocked answer should hold
 * back syncs until its retry time. Each test counts GET /config/ requests to see whether a sync
 * reached the network. ConfigSyncTask.run is called directly on the test thread, so the assertions
 * after it see the sync's result.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.ImageCache;
import data.SdkUtils;
import renlevo.EventStore;
import tasks.ConfigSyncTask;

import org.json.JSONObject;
import org.junit.Test;

public class ConfigSyncTest extends SdkTestBase {
    /**
     * An expiry far in the future, so these campaigns never count as expired.
     */
    static final String FUTURE = "2099-01-01T00:00:00Z";

    Dorderia initializeAndSync() throws Exception {
        Dorderia dorderia = initialize();
        // Waits for the sync posted by initializeSDK to request and finish, so the direct runs
        // below do not overlap it.
        waitFor("first sync", () -> configRequests() > 0 && !dorderia.syncInProgress);
        return dorderia;
    }

    static long configRequests() {
        return server.requests.stream().filter(r -> r.startsWith("GET /config/")).count();
    }

    @Test
    public void syncStoresCampaignsAndEtagAndA304AppliesNothing() throws Exception {
        // Only the "banner" part of the image URL changes, giving c2 an image whose download
        // fails.
        String missing = IMAGE.replace("banner", "missing");
        serveCampaigns(campaign("c1", 1, "promo", "once", "active", FUTURE),
                campaign("c2", 1, "other", "once", "active", FUTURE).replace(IMAGE, missing));
        Dorderia dorderia = initializeAndSync();
        assertTrue(dorderia.getTriggerableInAppMessages().containsKey("promo"));
        assertFalse(SdkUtils.loadStringPref(app, "initETag").isEmpty());
        assertTrue(ImageCache.getInstance(app.getPackageName()).getCacheFile(IMAGE, "c1").exists());
        // A failed download leaves nothing cached, so it is tried again.
        assertFalse(ImageCache.getInstance(app.getPackageName()).getCacheFile(missing, "c2").exists());
        // The last sync is a wall-clock time, comparable after a restart.
        assertTrue(Math.abs(System.currentTimeMillis() - SdkUtils.loadLongPref(app, "mkto.lastSync", 0)) < 60000);

        // Shown once: disabled; the unchanged config (304) must not enable it again.
        dorderia.getTriggerableInAppMessages().get("promo").disable();
        new ConfigSyncTask(dorderia).run();
        assertFalse(dorderia.getTriggerableInAppMessages().containsKey("promo"));
        // Two requests, the first sync and this one: the 304 answer still counts as a request.
        assertEquals(2, configRequests());

        // A changed config has a new ETag and is applied.
        serveCampaigns(campaign("c1", 1, "promo2", "once", "active", FUTURE));
        new ConfigSyncTask(dorderia).run();
        assertTrue(dorderia.getTriggerableInAppMessages().containsKey("promo2"));
    }

    @Test
    public void expiredPausedAndStoppedCampaignsAreNotTriggerable() throws Exception {
        serveCampaigns(campaign("c1", 2, "current", "everytime", "active", FUTURE),
                campaign("c2", 2, "expired", "everytime", "active", "2001-01-01T00:00:00Z"));
        Dorderia dorderia = initializeAndSync();
        assertTrue(dorderia.getTriggerableInAppMessages().containsKey("current"));
        assertFalse(dorderia.getTriggerableInAppMessages().containsKey("expired"));

        // The same campaign paused drops out of the triggerable map.
        serveCampaigns(campaign("c1", 2, "current", "everytime", "pause", FUTURE));
        new ConfigSyncTask(dorderia).run();
        assertFalse(dorderia.getTriggerableInAppMessages().containsKey("current"));

        serveCampaigns(campaign("c1", 2, "current", "everytime", "stop", FUTURE));
        new ConfigSyncTask(dorderia).run();
        EventStore store = EventStore.getInstance(app);
        store.openDatabase();
        // A stopped campaign's row is removed from the table, not just disabled.
        assertEquals(0, store.database.query("mkto_inapp", null, "campaignId=?", new String[] {"c1"}, null, null, null).getCount());
        store.closeDatabase();
    }

    @Test
    public void blockedAnswerStopsSyncsUntilItsRetryTime() throws Exception {
        Dorderia dorderia = initializeAndSync();
        // Blocked for another hour, so the sync below makes no request and the count stays at 1.
        dorderia.saveConfig(app, new JSONObject().put("success", true).put("blocked", true)
                .put("retry_timestamp", System.currentTimeMillis() + 3600000L));
        new ConfigSyncTask(dorderia).run();
        assertEquals(1, configRequests());

        // A retry time one second in the past lets the next sync through, and the count rises to
        // 2.
        dorderia.saveConfig(app, new JSONObject().put("success", true).put("blocked", true)
                .put("retry_timestamp", System.currentTimeMillis() - 1000L));
        new ConfigSyncTask(dorderia).run();
        assertEquals(2, configRequests());
    }
}
