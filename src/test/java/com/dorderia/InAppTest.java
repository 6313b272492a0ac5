/*
 * Exercises the SDK's in-app messages against StubServer: each test writes campaigns, starts the
 * SDK under a resumed host activity and reports a trigger action. It then checks the shown dialog,
 * the server's recorded reports and which triggers stay triggerable. startWith must run first, as
 * it sets host, which shownDialog reads.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import data.ImageCache;
import renlevo.EventReporter;

import org.junit.Test;

public class InAppTest extends SdkTestBase {
    static final String FUTURE = "2099-01-01T00:00:00Z";

    Activity host;

    void startWith(String... campaigns) throws Exception {
        serveCampaigns(campaigns);
        Dorderia dorderia = initialize();
        host = resumeHost().get();
        // The triggerable messages form a map keyed by trigger, so this count matches only once
        // the fetched config holds every campaign, each with its own trigger.
        waitFor("campaigns", () -> dorderia.getTriggerableInAppMessages().size() == campaigns.length);
        waitFor("session start", () -> EventReporter.instance != null && !EventReporter.instance.shouldForceSubmit());
        settle();
    }

    DialogFragment shownDialog() {
        DialogFragment dialog = (DialogFragment) host.getFragmentManager().findFragmentByTag("mkto_inapp_dialog");
        // A fragment whose dialog is gone or hidden counts as no dialog.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** Reports the action, waits for the message and its "displayed" report, and returns its view. */
    View show(String trigger, String cid) throws Exception {
        Dorderia.getInstance(app).reportAction(trigger, null);
        waitFor("dialog of " + cid, () -> shownDialog() != null && serverGotInApp("displayed", cid));
        return shownDialog().getView();
    }

    void tapAndWaitForDismiss(View view, int id) throws Exception {
        view.findViewById(id).performClick();
        waitFor("dismiss", () -> shownDialog() == null && !EventReporter.instance.inAppShowing);
        // Settling lets the dismissal's report finish before the caller reports the next action.
        settle();
    }

    @Test
    public void eachLayoutShowsItsMessageWhenItsTriggerIsReported() throws Exception {
        String[] campaigns = new String[6];
        for (int i = 1; i <= 6; i++) {
            // Campaign i gets layout i and trigger show i, so c3 gets layout3 and show3, and all
            // of them are shown every time.
            campaigns[i - 1] = campaign("c" + i, i, "show" + i, "everytime", "active", FUTURE);
        }
        startWith(campaigns);
        for (int i = 1; i <= 6; i++) {
            View view = show("show" + i, "c" + i);
            // Each layout is checked only for the parts the test expects of it: text skips layouts
            // 2 and 4, the image skips 3 and the button skips 4. So i = 3 checks the text and the
            // button, and for every other i the image file must also sit in the cache under the
            // campaign's image URI and cid.
            if (i != 2 && i != 4) {
                assertEquals("Sale c" + i, ((TextView) view.findViewById(R.id.layout_primary_text)).getText().toString());
            }
            if (i != 3) {
                assertNotNull(view.findViewById(R.id.layout_image));
                assertTrue(ImageCache.getInstance(app.getPackageName()).getCacheFile(IMAGE, "c" + i).exists());
            }
            if (i != 4) {
                assertEquals("Shop", ((TextView) view.findViewById(R.id.layout_primary_button)).getText().toString());
            }
            tapAndWaitForDismiss(view, R.id.layout_close_button);
        }
    }

    @Test
    public void onceCampaignIsNotShownAgain() throws Exception {
        startWith(campaign("c1", 1, "promo", "once", "active", FUTURE));
        tapAndWaitForDismiss(show("promo", "c1"), R.id.layout_close_button);
        Dorderia.getInstance(app).reportAction("promo", null);
        Thread.sleep(500);
        waitFor("action saved", () -> server.requests.size() > 0);
        // After its first display a once campaign's trigger leaves the triggerable map, and
        // reporting it again shows no dialog.
        assertFalse(Dorderia.getInstance(app).getTriggerableInAppMessages().containsKey("promo"));
        assertEquals(null, shownDialog());
    }

    @Test
    public void buttonTapOpensItsLinkReportsTapAndEndsUntilCtaCampaign() throws Exception {
        startWith(campaign("c1", 6, "promo", "everytime_until_cta", "active", FUTURE));
        tapAndWaitForDismiss(show("promo", "c1"), R.id.layout_primary_button);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.example.org", started.getDataString());
        waitFor("tapped", () -> serverGotInApp("tapped", "c1"));
        assertFalse(Dorderia.getInstance(app).getTriggerableInAppMessages().containsKey("promo"));
    }
}
