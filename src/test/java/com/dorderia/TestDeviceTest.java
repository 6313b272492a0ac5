/*
 * Exercises the SDK's test-device registration: a deep link opens DorderiaActivity, which shows an
 * alert dialog with a name field asking whether to add the device. Answering Yes sends the
 * registration to StubServer and shows a result dialog. Tests reach the activity's dialog and
 * deviceNameInput fields directly and read messages from the latest alert dialog.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import data.SdkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TestDeviceTest extends SdkTestBase {

    DorderiaActivity openLink(String link) throws Exception {
        DorderiaActivity activity = Robolectric.buildActivity(DorderiaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    static String latestMessage() {
        // Message of the most recent alert dialog, whichever activity showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Answers "Yes" with the given name and returns the message shown at the end. */
    static String register(DorderiaActivity activity, String name) throws Exception {
        AlertDialog dialog = activity.dialog;
        activity.deviceNameInput.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result counts once the activity holds a new dialog whose message starts with the
        // prefix shared by the success and already-registered texts, so one helper serves both
        // outcomes.
        waitFor("result", () -> activity.dialog != dialog && activity.dialog != null
                && latestMessage().startsWith("This device has"));
        return latestMessage();
    }

    @Test
    public void deepLinkRegistersTheDeviceOnceUnderItsName() throws Exception {
        initialize();
        DorderiaActivity activity = openLink("dorderia://testdevice?secret=" + SECRET + "&token=tok-1");
        assertEquals("Add this device as Test Device?", latestMessage());
        // The name field starts filled with the device's own name.
        assertEquals(SdkUtils.getDeviceName().toString(), activity.deviceNameInput.getText().toString());
        assertEquals("This device has been successfully registered.", register(activity, "Ada's phone"));
        assertTrue(SdkUtils.loadBooleanPref(app, "mkto.testDevice"));
        assertEquals("Ada's phone", SdkUtils.loadStringPref(app, "mkto.devicename"));

        DorderiaActivity again = openLink("dorderia://testdevice?secret=" + SECRET + "&token=tok-1");
        // On a second link the field holds the stored name. The server refuses a device or name it
        // already has, which the SDK shows as the already-registered message.
        assertEquals("Ada's phone", again.deviceNameInput.getText().toString());
        assertEquals("This device has already been registered, or the device name is already used.", register(again, "Ada's phone"));
    }

    @Test
    public void rotationWhileRegisteringShowsNoResultOnTheDestroyedActivity() throws Exception {
        initialize();
        org.robolectric.android.controller.ActivityController<DorderiaActivity> controller = Robolectric.buildActivity(
                DorderiaActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dorderia://testdevice?secret=" + SECRET + "&token=tok-1"))).setup();
        DorderiaActivity old = controller.get();
        old.deviceNameInput.setText("Ada's phone");
        old.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Recreates the activity right after Yes, as a rotation would.
        controller.recreate();
        waitFor("registered", () -> SdkUtils.loadBooleanPref(app, "mkto.testDevice"));
        // The pause and idle let any result the SDK posts to the main thread run before the
        // checks.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The destroyed activity must hold no dialog, and the new one keeps the typed name.
        assertEquals(null, old.dialog);
        assertEquals("Ada's phone", controller.get().deviceNameInput.getText().toString());
    }

    @Test
    public void emptyNameWrongSecretAndMissingTokenShowTheirErrors() throws Exception {
        initialize();
        DorderiaActivity activity = openLink("dorderia://testdevice?secret=" + SECRET + "&token=tok-1");
        activity.deviceNameInput.setText("");
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty name sets the field's error during the click itself, with no wait.
        assertEquals("Please enter valid device name", activity.deviceNameInput.getError().toString());

        openLink("dorderia://testdevice?secret=other&token=tok-1");
        assertEquals("The URL does not match this application.", latestMessage());
        openLink("dorderia://testdevice?secret=" + SECRET);
        assertEquals("The deeplink is invalid. Please try again...", latestMessage());
    }
}
