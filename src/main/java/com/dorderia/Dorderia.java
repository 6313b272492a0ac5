/*
 * A singleton facade through which the host drives the SDK. initializeSDK stores the ids as
 * preferences, creates the shared ApiClient, registers activity lifecycle callbacks and posts the
 * first ConfigSyncTask to the in-app thread. Reports, leads, push tokens and push deliveries are
 * wrapped as tasks for the logger thread through EventThreads, so that work runs off the caller's
 * thread. A config answer is handled in two steps: saveConfig records the blocked state and ETag
 * and keeps the campaigns, and applyConfig then stores the active ones and rebuilds the
 * triggerable map through updateInAppList. finishTask chains another sync unless one is already
 * running.
 */
package com.dorderia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.dorderia.errors.MktoException;
import com.dorderia.inapp.models.InAppMessage;

import data.ApiClient;
import data.SdkUtils;
import push.FcmRegistrar;
import push.PushNotification;
import renlevo.CustomEventTask;
import renlevo.EventReporter;
import renlevo.EventStore;
import renlevo.EventThreads;
import tasks.ActivityPauseTask;
import tasks.ActivityResumeTask;
import tasks.ConfigSyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's entry point: a host app initializes it once, then reports actions and leads, and hands
 * over push tokens and received pushes. Activity resumes and pauses are followed through the
 * Application's lifecycle callbacks.
 */
public class Dorderia {

    /**
     * Set by the first getInstance call and shared by all callers; later calls return it whatever
     * context they pass.
     */
    public static Dorderia instance;
    /**
     * Replaced by a new client on each initializeSDK call.
     */
    public static ApiClient restClient;
    /**
     * Both flags are only ever set to true in this class, by initializeSDK and setSecureSignature,
     * and never reset.
     */
    public static boolean sdkInitialized = false;
    public static boolean secureModeEnabled = false;

    /**
     * Always the application context, taken in the constructor, so the singleton does not keep the
     * Context it was given.
     */
    public Context context;
    /**
     * The last resumed activity, or null once that activity pauses; written from the lifecycle
     * callbacks.
     */
    public Activity currentActivity;
    /**
     * Read by finishTask to avoid posting a second sync while one runs; setSyncInProgress writes
     * it.
     */
    public boolean syncInProgress = false;
    /**
     * Campaigns of the last config that changed; null once applied, and for a 304 answer.
     */
    public JSONArray inAppConfig;
    /**
     * Keyed by display trigger, so two messages sharing a trigger leave only the last one read.
     * updateInAppList replaces the whole map rather than editing it.
     */
    public Map<String, InAppMessage> triggerableInAppMessages = new HashMap<String, InAppMessage>();
    public DorderiaConfig.Notification notificationConfig;

    public Dorderia(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized Dorderia getInstance(Context context) {
        if (instance == null) {
            instance = new Dorderia(context);
        }
        return instance;
    }

    public static boolean isSDKInitalized() {
        return sdkInitialized;
    }

    public static int getNetworkTimeout() {
        return 30000;
    }

    public static boolean isSecureModeEnabled() {
        return secureModeEnabled;
    }

    /**
     * Stores the ids the SDK reports with, follows the host's activities and starts the first
     * config sync.
     */
    public void initializeSDK(String munchkinId, String secretKey, String frameworkType) {
        // Each call overwrites the ids stored by an earlier call.
        SdkUtils.storePref(context, "mkto.munchkinid", munchkinId);
        SdkUtils.storePref(context, "mkto.secretkey", secretKey);
        SdkUtils.storePref(context, "makt_framework_type", frameworkType);
        restClient = new ApiClient(context);
        // Tracking activities needs an Application; if context is not one, only a log is written
        // and resumes and pauses are not followed.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(final Activity activity) {
                    currentActivity = activity;
                    // The resume task is posted before the session start, so it is queued ahead of
                    // it.
                    EventThreads.runOnLoggerThread(new ActivityResumeTask(Dorderia.this, activity));
                    EventThreads.runOnLoggerThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventReporter(activity).startAppSession();
                        }
                    });
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Cleared only if the pausing activity is the current one, so a late pause of
                    // an older activity does not undo a newer resume.
                    if (currentActivity == activity) {
                        currentActivity = null;
                    }
                    EventThreads.runOnLoggerThread(new ActivityPauseTask(Dorderia.this, activity));
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

                @Override
                public void onActivityStarted(Activity activity) { }

                @Override
                public void onActivityStopped(Activity activity) { }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

                @Override
                public void onActivityDestroyed(Activity activity) { }
            });
        } else {
            SdkUtils.logMissingApplication();
        }
        // Until this is set, finishTask posts no syncs.
        sdkInitialized = true;
        EventThreads.inAppThread.postToHandler(new ConfigSyncTask(this));
    }

    public void reportAction(String actionName, DorderiaActionMetaData metaData) {
        // The reporter is fetched on the caller's thread; only the task itself runs on the logger
        // thread.
        EventThreads.runOnLoggerThread(new CustomEventTask(EventReporter.getInstance(context), actionName, metaData));
    }

    /**
     * Sent as a "user" event, which trimming never drops, and submitted at once.
     */
    public void associateLead(final DorderiaLead lead) {
        EventThreads.runOnLoggerThread(new Runnable() {
            @Override
            public void run() {
                EventReporter reporter = EventReporter.getInstance(context);
                try {
                    JSONObject json = reporter.createEventJson("user");
                    json.put("lead", lead);
                    reporter.sendEvent(json.toString());
                    reporter.submitPendingData(true);
                } catch (Exception e) {
                    // Any exception from building, sending or submitting ends here with only a
                    // log; nothing is retried.
                    Log.e("MKTO", "Failed to create user JSON Object");
                }
            }
        });
    }

    /**
     * Turns secure mode on. Events are sent only once a valid signature is stored.
     */
    public void setSecureSignature(DorderiaConfig.SecureMode secureMode) {
        // Enabled before the check, so an invalid signature still turns secure mode on and leaves
        // any previously stored signature values in place.
        secureModeEnabled = true;
        if (secureMode.isValid()) {
            SdkUtils.storePref(context, "mkto.accessKey", secureMode.getAccessKey());
            SdkUtils.storePref(context, "mkto.signature", secureMode.getSignature());
            SdkUtils.storeLongPref(context, "mkto.timestamp", secureMode.getTimestamp());
            SdkUtils.storePref(context, "mkto.email", secureMode.getEmail());
        } else {
            Log.e("MKTO", "Invalid Security Signature");
        }
    }

    public void setNotificationConfig(DorderiaConfig.Notification notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public DorderiaConfig.Notification getNotificationConfig() {
        return notificationConfig;
    }

    public void initializePushNotification(String channelName, String... senderIds) {
        FcmRegistrar.register(context, channelName, senderIds);
    }

    public void setPushNotificationToken(final String token) {
        EventThreads.runOnLoggerThread(new Runnable() {
            @Override
            public void run() {
                EventReporter.getInstance(context).updateTestDevice(token);
            }
        });
    }

    /**
     * Shows a received push, whose campaign id is under "cid", and reports it delivered.
     */
    public void showPushNotification(JSONObject pushData) {
        // optLong yields 0 when "cid" is missing or not a number, and that 0 is then used for both
        // the display and the report.
        final long campaignId = pushData.optLong("cid");
        try {
            new PushNotification(pushData).show(context, campaignId);
        } catch (MktoException e) {
            // A failed display is only logged; delivery is still reported below.
            Log.e("MKTO", e.getMessage());
        }
        EventThreads.runOnLoggerThread(new Runnable() {
            @Override
            public void run() {
                EventReporter.getInstance(context).reportPushDelivered(campaignId);
            }
        });
    }

    public EventReporter getEventReporter(Activity activity) {
        return EventReporter.getInstance(activity.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Map<String, InAppMessage> getTriggerableInAppMessages() {
        return triggerableInAppMessages;
    }

    /**
     * Reloads the triggerable messages: enabled, not paused and not expired, by display trigger.
     */
    public static void updateInAppList(Context context) {
        Dorderia dorderia = getInstance(context);
        Map<String, InAppMessage> messages = new HashMap<String, InAppMessage>();
        EventStore store = EventStore.getInstance(context);
        // Locking the store keeps opening, querying and closing from interleaving with other code
        // that locks the same store.
        synchronized (store) {
            store.openDatabase();
            // The filter arguments are strings, since query binds only string arguments: enabled
            // is "1" and paused is "0".
            Cursor cursor = store.database.query("mkto_inapp", new String[] { "inapp_msg" },
                    "mkto_is_enable=? AND mkto_is_paused=?", new String[] { "1", "0" }, null, null, null);
            while (cursor.moveToNext()) {
                try {
                    InAppMessage message = new InAppMessage(new JSONObject(cursor.getString(0)), dorderia.context);
                    if (message.isNotExpired()) {
                        // A later row with the same trigger overwrites an earlier one.
                        messages.put(message.displayTrigger, message);
                    }
                } catch (Exception e) {
                    // A row that fails to parse is skipped and the rest still load.
                    Log.e("MKTO", "Failed to load in-app message");
                }
            }
            cursor.close();
            store.closeDatabase();
        }
        // Assigned only after the loop, so readers see either the old map or the complete new one.
        dorderia.triggerableInAppMessages = messages;
    }

    /**
     * False while the server's blocked answer holds, until its retry time.
     */
    public boolean isReady() {
        // Ready when not blocked, or when blocked and the retry time has passed. The blocked key
        // starts with the app's version code, so a new version starts unblocked, and a missing
        // retry_timestamp defaults to 0, which any current time passes. Example: a retry time one
        // hour ahead gives false, and one a second in the past gives true.
        return !SdkUtils.loadBooleanPref(context, SdkUtils.getVersionCode(context) + "blocked")
                || System.currentTimeMillis() >= SdkUtils.loadLongPref(context, "retry_timestamp", 0);
    }

    public static void setSyncInProgress(Dorderia dorderia, boolean inProgress) {
        dorderia.syncInProgress = inProgress;
    }

    public String buildEndpoint(String secretKey) {
        // Example: secret "stub-secret" gives "/config/stub-secret/".
        return "/config/" + secretKey + "/";
    }

    public void saveConfig(Context context, JSONObject response) {
        SdkUtils.handleBlockedResponse(context, response);
        String etag = response.optString("etag");
        // A missing or empty etag keeps the previously stored one.
        if (etag.length() > 0) {
            SdkUtils.storePref(context, "initETag", etag);
        }
        // optJSONArray gives null when "inapp" is missing or not an array, and applyConfig then
        // does nothing.
        inAppConfig = response.optJSONArray("inapp");
    }

    /**
     * Each campaign applies its own pause or stop; active ones are stored and their images
     * fetched.
     */
    public void applyConfig(Context context) {
        if (inAppConfig == null) {
            // Returning here also skips updateInAppList, so the in-memory map, including messages
            // disabled locally, stays as it is.
            return;
        }
        for (int i = 0; i < inAppConfig.length(); i++) {
            try {
                InAppMessage message = new InAppMessage(inAppConfig.getJSONObject(i), context);
                // Only campaigns with status 2 are saved and have their assets downloaded.
                if (message.status == 2) {
                    message.saveToDatabase();
                    message.downloadAssets();
                }
            } catch (Exception e) {
                // A campaign that fails is logged and the remaining ones are still applied.
                Log.e("MKTO", "Failed to apply in-app message " + e.getMessage());
            } catch (MktoException e) {
                Log.e("MKTO", "Failed to apply in-app message " + e.getMessage());
            }
        }
        // Cleared before the rebuild so the same array is not applied twice.
        inAppConfig = null;
        updateInAppList(context);
    }

    /**
     * A lifecycle task is done: a config sync follows unless one is running.
     */
    public static void finishTask(Dorderia dorderia) {
        // Skipped before initializeSDK and while a sync runs; a request dropped this way is not
        // kept for later.
        if (isSDKInitalized() && !dorderia.syncInProgress) {
            EventThreads.inAppThread.postToHandler(new ConfigSyncTask(dorderia));
        }
    }
}
