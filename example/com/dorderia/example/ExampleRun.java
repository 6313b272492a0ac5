/*
 * Runs the host activity end to end under Robolectric against a local stub server and prints how
 * many events reached that server. The test writes an empty campaign list and starts the server.
 * It then builds the activity, which initializes the SDK, and triggers a purchase and a sign-up
 * one second apart. Finally it polls until a user event arrives or 100 polls have passed, and
 * stops the server whether or not the run succeeded.
 */
package com.dorderia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubserver.StubServer;

/**
 * Runs the host app under Robolectric against the stand-in server, which prints each event it
 * receives.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Path campaigns = Paths.get("target/campaigns.json");
        // An empty JSON array, so the stub server has no campaigns to hand to the config sync.
        Files.write(campaigns, "[]".getBytes());
        // The secret matches the one HostActivity passes to initializeSDK; a different one makes
        // the server refuse posted events.
        StubServer server = new StubServer("target/stub.jks", campaigns, Paths.get("src/test/resources/stub/images"), "stub-secret", 443);
        try {
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            // A person taps "Buy", then signs up, a moment apart.
            pause(1000);
            host.onPurchase();
            pause(1000);
            host.onSignUp();
            // The loop stops at the first user event, which associateLead submits at once, or
            // after 100 polls of about 100 ms each; the count is printed either way.
            for (int i = 0; i < 100 && !server.events.toString().contains("\"event_type\":\"user\""); i++) {
                pause(100);
            }
            System.out.println("The server received " + server.events.size() + " events.");
        } finally {
            server.stop();
        }
    }

    /**
     * Sleeping gives the SDK's background threads real time to work, and idling the main looper
     * then runs whatever was queued on it meanwhile.
     */
    static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
