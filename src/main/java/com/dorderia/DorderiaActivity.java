/*
 * Handles two kinds of launch in a translucent, title-less screen: a tapped push notification, and
 * a deep link that registers this device as a test device. A push launch reports the open on the
 * logger thread, opens the notification's URL or the app's own launcher screen, and then finishes.
 * A deep link is checked against the stored secret key before a confirmation dialog with an
 * editable device name is shown. The device name survives rotation through the saved state. Every
 * message shown through showMessage closes the activity once the user taps Ok.
 */
package com.dorderia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;

import data.SdkUtils;
import renlevo.EventReporter;
import renlevo.EventThreads;
import renlevo.PushOpenTask;
import tasks.DeviceNameDialogListener;
import tasks.DismissClickListener;

import org.json.JSONObject;

public class DorderiaActivity extends Activity {

    /**
     * Holds the dialog currently shown; each new dialog is created only after dismissDialog clears
     * the previous one.
     */
    public AlertDialog dialog;
    public EditText deviceNameInput;
    public static int sessionCounter;
    /**
     * Set by RegisterDeviceTask while the registration request runs, and cleared when a message is
     * confirmed or the state is saved.
     */
    public ProgressDialog progressDialog;

    // Started either by a tapped push notification or by a test-device deep link.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        Intent intent = getIntent();

        // A campaign id extra marks a push-notification launch; any other launch is treated as a
        // deep link.
        if (intent.hasExtra("mkto.campaignId")) {
            // getLongExtra yields 0 when the extra is not stored as a long.
            long campaignId = intent.getLongExtra("mkto.campaignId", 0);
            Log.i("MKTO", "User tapped on campaign with id :" + campaignId);

            EventReporter reporter = EventReporter.getInstance(getApplicationContext());
            // The open is reported off the main thread, so the screen does not wait for it.
            EventThreads.runOnLoggerThread(new PushOpenTask(reporter, campaignId));

            if (!TextUtils.isEmpty(intent.getStringExtra("mkto.primary"))) {

                String url = intent.getStringExtra("mkto.primary");
                try {

                    if (url.startsWith("www")) {
                        url = "http://" + url;
                    }
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    viewIntent.setData(Uri.parse(url));
                    startActivity(viewIntent);

                } catch (Exception e) {
                    Log.e("MKTO", "Failed to perform Action recived from push notification.");
                } finally {
                    // finish only schedules closing, so the log line after this block still runs
                    // whether or not the view intent started.
                    finish();
                }
                Log.i("MKTO", "Push tapped, mkto.primary action selected");
            } else {
                try {
                    // Without a URL the tap opens the app's launcher activity; any failure is
                    // logged and the screen still closes.
                    Intent launch = getApplication()
                            .getPackageManager()
                            .getLaunchIntentForPackage(getApplication()
                                    .getPackageName());
                    startActivity(launch);
                } catch (Exception e) {
                    Log.e("MKTO", "Failed to get launch action");
                } finally {
                    finish();
                }
            }
        } else {

            Uri data = intent.getData();

            // A launch with neither a campaign id nor data has nothing to act on, so the screen
            // closes without showing anything.
            if (data == null) {
                Log.e("MKTO", "Invalid or Null application context");
                finish();
            } else {

                // getQueryParameter throws on opaque URIs, so only hierarchical ones are searched
                // for the secret and token.
                if (data.isHierarchical()) {
                    String secret = data.getQueryParameter("secret");
                    final String token = data.getQueryParameter("token");

                    if (!TextUtils.isEmpty(secret) && !TextUtils.isEmpty(token)) {

                        String mktoSecretKey = SdkUtils.loadStringPref(this, "mkto.secretkey");

                        // The secret is non-empty here, so the comparison cannot fail; a missing
                        // stored key simply does not match.
                        if (secret.equals(mktoSecretKey)) {
                            String deviceName = null;
                            // Name precedence is the text saved by onSaveInstanceState after a
                            // rotation, then the stored name preference, then the model name from
                            // SdkUtils.
                            if (savedInstanceState != null && savedInstanceState.containsKey("device_name")) {
                                deviceName = savedInstanceState.getString("device_name");
                            } else {
                                deviceName = SdkUtils.loadStringPref(this, "mkto.devicename");
                                if (TextUtils.isEmpty(deviceName)) {
                                    deviceName = SdkUtils.getDeviceName().toString();
                                }
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Test Device");
                            builder.setMessage("Add this device as Test Device?");
                            builder.setCancelable(false);

                            deviceNameInput = new EditText(this);
                            deviceNameInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            deviceNameInput.setText(deviceName);
                            builder.setView(deviceNameInput);

                            // The Yes button is created without a listener; the show listener set
                            // below receives this activity and the token.
                            builder.setPositiveButton("Yes", null);
                            builder.setNegativeButton("No", new DismissClickListener(this));

                            // Dismissing first keeps an earlier dialog from being left open once
                            // the field is overwritten.
                            dismissDialog();
                            dialog = builder.create();
                            dialog.setOnShowListener(new DeviceNameDialogListener(DorderiaActivity.this, token));
                            dialog.show();

                        } else {
                            showMessage("Error", "The URL does not match this application.");

                        }

                    } else {
                        showMessage("Error", "The deeplink is invalid. Please try again...");

                    }

                } else {
                    showMessage("Error", "The deeplink is invalid. Please try again...");

                }

            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only while a dialog exists; the dialog is dismissed here and rebuilt by
        // onCreate from the stored "device_name".
        if (dialog != null) {
            dismissDialog();
            String deviceName = "";
            if (deviceNameInput != null) {
                deviceName = deviceNameInput.getText().toString();
            }
            outState.putString("device_name", deviceName);

            // The spinner is torn down with the old window; whether it was showing is kept under
            // "is_request_in_queue".
            if (progressDialog != null) {
                outState.putBoolean("is_request_in_queue", progressDialog.isShowing());
                progressDialog.dismiss();
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();

        // Clears the shared in-app flag, the same one InAppMessageDialog clears on dismiss.
        EventReporter reporter = EventReporter.getInstance(this);
        reporter.inAppShowing = false;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Registers the device in the background behind a non-cancelable spinner; execute must receive
     * the device name first and the token second.
     */
    public final class RegisterDeviceTask extends AsyncTask<String, String, String> {

        public DorderiaActivity activity;

        public RegisterDeviceTask(DorderiaActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.setMessage("Adding device as a test device. Please wait...");
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String deviceName = params[0];
            String deviceToken = params[1];
            String result = null;

            // Returns null when the SDK is not initialized or the call fails. onPostExecute then
            // shows that the registration failed.
            if (Dorderia.isSDKInitalized()) {
                try {
                    // Exceptions from the call are logged and leave result null.
                    result = Dorderia.restClient.registerTestDevice(deviceName, deviceToken);
                } catch (Exception e) {
                    Log.e("MKTO", "Error whiles starting app session");
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // An activity destroyed meanwhile, as by a rotation, has no window to show a dialog in.
            if (activity.isDestroyed()) {
                return;
            }
            // A null result means the SDK was not ready or the call failed.
            if (result == null) {
                DorderiaActivity.this
                        .showMessage("Error", "Failed to register this device. Please try again...");
                return;
            }
            try {
                // Only an explicit true "success" field counts as success; false, a missing field
                // or a body that is not JSON all show the same error.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optBoolean("success")) {
                    DorderiaActivity.this
                            .showMessage("Success", "This device has been successfully registered.");
                } else {
                    DorderiaActivity.this
                            .showMessage("Error", "This device has already been registered, or the device name is already used.");
                }

            } catch (Exception ex) {
                DorderiaActivity.this
                        .showMessage("Error", "This device has already been registered, or the device name is already used.");
            }
        }
    }

    /**
     * Builds a non-cancelable message dialog whose Ok button removes the spinner and the dialog
     * and then finishes the activity, so every outcome ends this screen.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                dismissDialog();
                dialogInterface.cancel();
                finish();
            }
        });
        // Replaces any dialog still showing, such as the device-name prompt.
        dismissDialog();
        dialog = builder.create();
        dialog.show();
    }

}
