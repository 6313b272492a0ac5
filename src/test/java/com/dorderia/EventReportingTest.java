/*
 * Tests event reporting end to end through the stub server. It covers the init event with device
 * state, app-open and session events driven by host resumes and pauses, custom actions, leads,
 * secure-mode signing, posts the server refuses and trimming of the event store. The host's
 * lifecycle is driven through an ActivityController, and serverEvent finds a received event by one
 * of its fields. Before a pause, lastReportTime is moved back six minutes so that an unforced
 * submission is not held back by the five-minute gap.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorderia.errors.MktoException;

import data.SdkUtils;
import renlevo.EventBatch;
import renlevo.EventReporter;
import renlevo.EventStore;

import org.json.JSONObject;
import org.junit.Test;

public class EventReportingTest extends SdkTestBase {

    @Test
    public void hostVisitSendsInitWithDeviceStateAndAppOpen() throws Exception {
        initialize();
        assertEquals(MUNCHKIN, SdkUtils.loadStringPref(app, "mkto.munchkinid"));
        assertEquals("native", SdkUtils.loadStringPref(app, "makt_framework_type"));
        org.robolectric.android.controller.ActivityController<android.app.Activity> host = resumeHost();
        // Waits until the reporter exists and no longer asks for a forced submit, which marks the
        // resume's work as done.
        waitFor("session start", () -> EventReporter.instance != null && !EventReporter.instance.shouldForceSubmit());
        settle();
        // Unforced submissions are sent at most every five minutes: the last one was six ago.
        EventReporter.instance.lastReportTime -= 360000;
        host.pause();
        waitFor("app open", () -> serverEvent("name", "mkt_app_open") != null);
        JSONObject init = serverEvent("event_type", "init");
        // The init event carries the build and network sections of the device state.
        assertEquals(android.os.Build.BRAND, init.getJSONObject("device_state").getJSONObject("build").getString("brand"));
        assertTrue(init.getJSONObject("device_state").getJSONObject("network").getBoolean("availability"));
    }

    @Test
    public void sessionIsSentWithItsDurationWhenTheHostPauses() throws Exception {
        initialize();
        org.robolectric.android.controller.ActivityController<android.app.Activity> host = resumeHost();
        waitFor("session start", () -> EventReporter.instance != null && !EventReporter.instance.shouldForceSubmit());
        settle();
        // The duration is measured with System.nanoTime, in whole seconds.
        Thread.sleep(1000);
        EventReporter.instance.lastReportTime -= 360000;
        host.pause();
        // The session is only stored at pause; the next resume is what sends it.
        waitFor("session stored", () -> EventStore.getInstance(app).loadEvents().payload.contains("\"session\""));
        settle();
        // The next resume opens a new session and sends the queue at once.
        host.resume();
        waitFor("session", () -> serverEvent("event_type", "session") != null);
        JSONObject session = serverEvent("event_type", "session");
        assertEquals("mkt_app_session", session.getString("name"));
        // At least one second because of the sleep before the pause.
        assertTrue(session.getLong("duration") >= 1);
    }

    @Test
    public void customActionReachesServerWithItsMetadata() throws Exception {
        initialize();
        DorderiaActionMetaData meta = new DorderiaActionMetaData();
        meta.setActionType("Shopping");
        meta.setActionMetric("30");
        Dorderia.getInstance(app).reportAction("Bought Shirt", meta);
        waitFor("custom action", () -> serverEvent("name", "Bought Shirt") != null);
        JSONObject action = serverEvent("name", "Bought Shirt");
        assertEquals("custom", action.getString("type"));
        // The metadata is keyed "Action Type", not by the setter's name.
        assertEquals("Shopping", action.getJSONObject("metadata").getString("Action Type"));
    }

    @Test
    public void leadIsSentAsUserEventAndBadEmailIsRefused() throws Throwable {
        initialize();
        DorderiaLead lead = new DorderiaLead();
        lead.setFirstName("Ada");
        try {
            lead.setEmail("not an email");
            fail("a bad email was accepted");
        } catch (MktoException expected) {
        }
        lead.setEmail("ada@example.org");
        Dorderia.getInstance(app).associateLead(lead);
        waitFor("lead", () -> serverEvent("event_type", "user") != null);
        assertEquals("ada@example.org", serverEvent("event_type", "user").getJSONObject("lead").getString("email"));
    }

    @Test
    public void secureModeSendsNothingWithoutValidSignatureAndSignsWithOne() throws Exception {
        Dorderia dorderia = initialize();
        // An empty SecureMode is invalid: secure mode is on, so the lead is stored but never
        // posted.
        dorderia.setSecureSignature(new DorderiaConfig.SecureMode());
        dorderia.associateLead(new DorderiaLead());
        waitFor("lead stored", () -> EventStore.getInstance(app).loadEvents().payload.contains("\"user\""));
        // Gives a post time to appear before checking that none did.
        Thread.sleep(1000);
        assertFalse(server.requests.toString().contains("POST"));

        DorderiaConfig.SecureMode secure = new DorderiaConfig.SecureMode();
        secure.setAccessKey("key1");
        secure.setSignature("a+b=");
        secure.setTimestamp(1700000000L);
        secure.setEmail("ada+news@example.org");
        dorderia.setSecureSignature(secure);
        dorderia.associateLead(new DorderiaLead());
        waitFor("signed post", () -> server.events.size() > 0);
        // The query values are URL-encoded: in "a+b=" the "+" becomes %2B and the "=" becomes %3D,
        // and the "@" in the email becomes %40.
        assertTrue(server.requests.toString(), server.requests.contains(
                "POST /report/events/?ak=key1&sign=a%2Bb%3D&ts=1700000000&email=ada%2Bnews%40example.org"));
    }

    @Test
    public void eventsRefusedByServerStayStored() throws Exception {
        // A secret the server refuses, so the post is made but no event is accepted.
        Dorderia.getInstance(app).initializeSDK(MUNCHKIN, "wrong-secret", "native");
        Dorderia.getInstance(app).associateLead(new DorderiaLead());
        waitFor("refused post", () -> server.requests.contains("POST /report/events/"));
        Thread.sleep(500);
        assertTrue(server.events.isEmpty());
        // The refused user event is still in the store for a later attempt.
        assertTrue(EventStore.getInstance(app).loadEvents().payload.contains("\"user\""));
    }

    @Test
    public void trimmingDropsOldestEventsButKeepsUserEvents() throws Exception {
        EventStore store = EventStore.getInstance(app);
        // Three user events and then 500 checkpoints: 503 stored in all.
        for (int i = 0; i < 3; i++) {
            store.saveEvent("{\"event_type\":\"user\",\"n\":" + i + "}");
        }
        for (int i = 0; i < 500; i++) {
            store.saveEvent("{\"event_type\":\"checkpoint\",\"n\":" + i + "}");
        }
        EventBatch batch = store.loadEvents();
        // 500 kept: the three user events plus checkpoints 3 to 499, so checkpoints 0 to 2, the
        // oldest, are dropped.
        assertEquals(500, batch.ids.length);
        assertTrue(batch.payload.startsWith("{\"event_type\":\"user\",\"n\":0}"));
        assertFalse(batch.payload.contains("{\"event_type\":\"checkpoint\",\"n\":2}"));
        assertTrue(batch.payload.contains("{\"event_type\":\"checkpoint\",\"n\":3}"));
    }
}
