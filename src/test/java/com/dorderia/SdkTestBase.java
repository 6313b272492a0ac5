/*
 * Shared base for the SDK tests: one StubServer per test class serves a campaigns file that the
 * tests rewrite. Before each test it resets the SDK's static singletons, the server's records and
 * the image cache. Helpers start the SDK and build campaign JSON. They also poll with waitFor,
 * which idles the main looper between checks so work the SDK posts to it runs while tests wait on
 * the server and the SDK's threads.
 */
package com.dorderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import data.DeviceId;
import data.ImageCache;
import renlevo.EventReporter;
import renlevo.EventStore;
import renlevo.EventThreads;
import renlevo.WorkerThread;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Starts the stand-in server for each test class and gives each test a fresh SDK, as a newly
 * started host app has it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class SdkTestBase {
    static final String MUNCHKIN = "123-ABC-456";
    /**
     * Secret key passed to initializeSDK and given to the server, which must match it for the
     * config path and for reports.
     */
    static final String SECRET = "stub-secret";
    /**
     * The server reads this file on each config request, so tests change the served campaigns by
     * rewriting it.
     */
    static final Path CAMPAIGNS = Paths.get("target/campaigns.json");
    static StubServer server;

    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The file must exist before the first config request; an empty array serves no campaigns.
        Files.write(CAMPAIGNS, "[]".getBytes());
        server = new StubServer("target/stub.jks", CAMPAIGNS, Paths.get("src/test/resources/stub/images"), SECRET, 443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshSdk() throws Exception {
        // Clearing the static instances makes the next getInstance build everything anew.
        Dorderia.instance = null;
        Dorderia.restClient = null;
        Dorderia.sdkInitialized = false;
        Dorderia.secureModeEnabled = false;
        EventReporter.instance = null;
        EventStore.instance = null;
        EventStore.sharedHelper = null;
        ImageCache.instance = null;
        DeviceId.uuid = null;
        DeviceId.testDeviceUuid = null;
        server.events.clear();
        server.requests.clear();
        server.devices.clear();
        Files.write(CAMPAIGNS, "[]".getBytes());
        // Deletes cached images so a test's image check sees only files that test downloaded; a
        // missing directory gives null and is skipped.
        File[] cached = new File(String.format(ImageCache.directoryPattern, "com.dorderia")).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        app = RuntimeEnvironment.getApplication();
        // The SDK's log beside the test's output, to tell what a failed wait was waiting on.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    Dorderia initialize() {
        Dorderia dorderia = Dorderia.getInstance(app);
        dorderia.initializeSDK(MUNCHKIN, SECRET, "native");
        return dorderia;
    }

    /** The host app's activity, created and resumed. */
    ActivityController<Activity> resumeHost() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Idles the main looper while the SDK's threads and the server work, for at most 10 s. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The looper is idled before each check so work the SDK posts to the main thread runs
        // during the wait.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure names what was awaited, followed by every request and event the server got.
        throw new AssertionError("timed out waiting for " + what + server.requests + server.events);
    }

    /**
     * Image URI of every campaign; ImageCache files are looked up by it together with the cid.
     */
    static final String IMAGE = "https://123-ABC-456.mktomma.com/images/banner.png";

    /** A campaign as the server sends it, with every part that any layout reads. */
    static String campaign(String cid, int layout, String trigger, String frequency, String status, String endTime) {
        String text = "{\"text\":\"%s\",\"size\":18,\"color\":\"#222222\",\"alignment\":\"center\",\"bold\":true,\"italic\":false,\"underline\":false}";
        String button = "{\"style\":\"style2\",\"color\":\"#2266AA\",\"gradient\":true,\"border\":true,\"text\":\"%s\",\"text_size\":16,"
                + "\"text_color\":\"#FFFFFF\",\"bold\":false,\"italic\":false,\"underline\":false,\"action\":{\"android\":\"%s\"}}";
        // Arguments go in unescaped, so they must not hold quotes or backslashes. For example,
        // campaign("c1", 6, "promo", ...) gives layout type layout6, primary text Sale c1 and a
        // primary button Shop whose action has no scheme.
        return "{\"cid\":\"" + cid + "\",\"status\":\"" + status + "\",\"version\":1,\"display_trigger\":\"" + trigger
                + "\",\"display_frequency\":\"" + frequency + "\",\"start_time\":\"2020-01-01T00:00:00Z\",\"end_time\":\"" + endTime + "\","
                + "\"layout\":{\"type\":\"layout" + layout + "\","
                + "\"background\":{\"color\":\"#FFFFFF\",\"radius\":8,\"border_width\":2,\"border_color\":\"#336699\"},"
                + "\"close_button\":{\"style\":\"style2\",\"color\":\"#333333\",\"layout_alignment\":\"end\",\"action\":{\"android\":\"close\"}},"
                + "\"image\":{\"uri\":\"" + IMAGE + "\",\"scale_type\":\"width\",\"margin\":4,\"radius\":4,\"border_color\":\"#000000\",\"border_width\":1},"
                + "\"primary_text\":" + String.format(text, "Sale " + cid) + ",\"secondary_text\":" + String.format(text, "Today only") + ","
                + "\"primary_button\":" + String.format(button, "Shop", "www.example.org") + ","
                + "\"secondary_button\":" + String.format(button, "Later", "none") + "}}";
    }

    static void serveCampaigns(String... campaigns) throws java.io.IOException {
        // With no campaigns this writes an empty array.
        Files.write(CAMPAIGNS, ("[" + String.join(",", campaigns) + "]").getBytes());
    }

    static boolean serverGotInApp(String subtype, String cid) {
        // Iterating a synchronized list needs its lock, since the server adds events from its own
        // thread. An event matches only if it holds both the subtype and the cid, the cid quoted
        // as a string.
        synchronized (server.events) {
            for (String event : server.events) {
                if (event.contains("\"subtype\":\"" + subtype + "\"") && event.contains("\"cid\":\"" + cid + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets a submission in flight end, as the SDK drops a new one while another runs. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        // A reporter not yet made counts as idle.
        waitFor("reporter idle", () -> EventReporter.instance == null || !EventReporter.instance.reporting);
    }

    /** The first event the server received whose JSON has the key with the value, or null. */
    static JSONObject serverEvent(String key, String value) {
        synchronized (server.events) {
            for (String event : server.events) {
                // Every event must parse as JSON, and one that doesn't fails the test with the
                // event's text. Only top-level keys are compared, as strings.
                try {
                    JSONObject json = new JSONObject(event);
                    if (value.equals(json.optString(key))) {
                        return json;
                    }
                } catch (JSONException e) {
                    throw new AssertionError(event, e);
                }
            }
        }
        return null;
    }
}
