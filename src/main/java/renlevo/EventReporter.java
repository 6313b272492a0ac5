/*
 * Queues analytics events as JSON in the local event store and later posts them in batches from a
 * background reporter thread. Producers such as saveCheckpoint, the in-app and push report methods
 * and reportSessionEnd build a base object with createEventJson and hand its text to sendEvent,
 * which writes it to the store; many then call submitPendingData. That method posts a batch on the
 * reporter thread and deletes it from the store only when the response reports success. A
 * checkpoint can also open a triggered in-app dialog, whose display is then recorded and flushed
 * at once. Session start times, the last report time and the reporting flag are shared state on
 * the single instance.
 */
package renlevo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorderia.Dorderia;
import com.dorderia.R;
import com.dorderia.errors.MktoException;
import com.dorderia.inapp.models.InAppMessage;

import data.ApiClient;
import data.SdkUtils;
import device.DeviceInfo;
import inapp.dialog.InAppMessageDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Singleton class implemented to report Events to Dorderia using an Async
 * thread.
 */
public final class EventReporter {

	/**
	 * Single shared instance, set lazily by getInstance; sendEvent and startAppSession read this
	 * field directly, so getInstance must have created it first.
	 */
	public static EventReporter instance;

	public Context context;

	/**
	 * Set by the reporter runnable while it runs, and submitPendingData skips queueing while it is
	 * true; volatile so the check on the calling thread sees the worker's writes.
	 */
	public volatile boolean reporting = false;
	/**
	 * Set when a dialog is reported as displayed; while true, showTriggeredInApp shows no further
	 * triggered message.
	 */
	public boolean inAppShowing = false;
	/**
	 * Wall-clock millis of the last post, checked against a 5-minute window in the reporter
	 * runnable; the starting 0 lets the first unforced report through.
	 */
	public long lastReportTime = 0;
	public int resumedActivityCount = 0;
	/**
	 * Values come from System.nanoTime, so they only measure elapsed time and are not wall-clock
	 * times.
	 */
	public ConcurrentHashMap<String, Long> sessionStartTimes = new ConcurrentHashMap<String, Long>();


	public EventReporter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the application context rather than ctx itself, so the instance does not hold on to an
	 * activity; returns null if called with null before any instance exists.
	 */
	public static synchronized EventReporter getInstance(Context ctx) {
		if ((ctx != null) && (instance == null)) {
			instance = new EventReporter(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Secure mode appends the stored credentials as query parameters, ak, sign and email
	 * URL-encoded.
	 */
	public static String buildEventsUrl(EventReporter reporter) throws UnsupportedEncodingException {
		String url = "/report/events/";
		if (Dorderia.isSecureModeEnabled()) {
			String ak = SdkUtils.loadStringPref(reporter.context, "mkto.accessKey");
			String sign = SdkUtils.loadStringPref(reporter.context, "mkto.signature");
			String email = SdkUtils.loadStringPref(reporter.context, "mkto.email");
			// The timestamp defaults to 0 when none is stored and goes into the query as a plain
			// number, without encoding.
			long ts = SdkUtils.loadLongPref(reporter.context, "mkto.timestamp", 0);
			url = String.format("/report/events/?ak=%s&sign=%s&ts=%s&email=%s", URLEncoder.encode(ak, "UTF-8"),
					URLEncoder.encode(sign, "UTF-8"), ts, URLEncoder.encode(email, "UTF-8"));
		}
		return url;
	}

	public static void reportSessionEnd(EventReporter reporter,
			long sessionStartTime, long now) {

		String name = "mkt_app_session";
		long diff = now - sessionStartTime;
		try {
			// Truncates toward zero: a diff of 1,999,999,999 ns gives 1 s, and anything under one
			// second gives 0, so no session event is sent.
			long duration = TimeUnit.SECONDS.convert(diff,
					TimeUnit.NANOSECONDS);
			if (duration > 0) {
				JSONObject json = reporter.createEventJson("session");
				json.put("name", name);
				json.put("duration",  duration);
				json.put("type", "internal");
				reporter.sendEvent(json.toString());

				// Unforced, so the batch is posted only if 5 minutes have passed since the last
				// report.
				reporter.submitPendingData(false);
			}
		} catch (Exception e) {
			Log.e("MKTO", "Failed to create session JSON Object");
		}
	}

	public void showTriggeredInApp(String checkpointJson) {
		if (!Dorderia.isSDKInitalized()) {
			return;
		}

		// Only one triggered message at a time; the checkpoint's name field is looked up in the
		// map of triggerable messages.
		if (!inAppShowing) {
			String inAppMessageName = null;
			try {
				JSONObject json = new JSONObject(checkpointJson);
				inAppMessageName = json.optString("name");

				Dorderia dorderia = Dorderia.getInstance(context);
				if (dorderia.getTriggerableInAppMessages() != null && dorderia.getTriggerableInAppMessages().containsKey(inAppMessageName)) {
					InAppMessage inAppMessage = dorderia.getTriggerableInAppMessages().get(inAppMessageName);

					if (inAppMessage != null) {
						showInAppDialog(inAppMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("MKTO", "Failed to show the InAppMessage\n");
			}
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showInAppDialog(InAppMessage inAppMessage) {
		// Needs a foreground activity; with none, nothing is shown and the message stays enabled.
		Activity activity = Dorderia.getInstance(context).getCurrentActivity();
		if (activity != null) {
			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
			// Removing any earlier dialog with the same tag in this transaction keeps at most one
			// in-app dialog attached.
			Fragment prev = activity.getFragmentManager().findFragmentByTag("mkto_inapp_dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			DialogFragment newFragment = new InAppMessageDialog();
			Bundle args = new Bundle();
			args.putParcelable("inapp", inAppMessage);
			newFragment.setArguments(args);
			newFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
					R.style.InAppTheme);
			// Disabling and reporting happen only if show does not throw; an IllegalStateException
			// skips both, so the message can be tried again.
			try {
				newFragment.show(ft, "mkto_inapp_dialog");
				// Disable this in app message
				inAppMessage.disable();
				reportInAppDisplayed(inAppMessage.cid);
			} catch (IllegalStateException ex) {}
		}
	}
	public void sendEvent(String json) {

		synchronized (this) {
			// Under the reporter's lock the first-run check and the flag write happen together, so
			// the init event with device info is stored once, ahead of the first real event.
			if (!SdkUtils.loadBooleanPref(context, "mkto.reported")) {
				// First event ever: save the device info as an init event
				EventReporter reporter = instance;
				JSONObject deviceState = DeviceInfo.getInfo(context);
				try {
					JSONObject initJson = reporter.createEventJson("init");
					initJson.put("device_state", deviceState);
					EventStore.getInstance(reporter.context).saveEvent(initJson.toString());
				} catch (Exception e) {
					Log.e("MKTO", "Failed to create user JSON Object");
				}
				// The flag is set even when building the init event failed, so that failure is not
				// retried.
				SdkUtils.storeBooleanPref(context, "mkto.reported", true);
			}
			EventStore.getInstance(context).saveEvent(json);
		}
	}
	
	public boolean startAppSession() {
		synchronized (this) {
			try {
				// Returns false while a session is open, so repeated calls neither reset the start
				// time nor count another app open.
				if (sessionStartTimes.containsKey("mkt_app_session")) {
					return false;
				}
				Log.i("MKTO", "Starting app session");
				sessionStartTimes.put("mkt_app_session", System.nanoTime());
				instance.handleAppOpen();
				return true;

			} catch (Exception e) {
				Log.e("MKTO", "Failed to start app session");
			}
			return false;
		}
	}
	
	public void handleAppOpen() {
		EventStore store = EventStore.getInstance(context);
		// Under the store's lock, as every other open, write and close of the shared database.
		synchronized (store) {
		store.openDatabase();
		ContentValues values = new ContentValues();
		values.put("mkto_is_enable", 1);
		// Sets mkto_is_enable to 1 on rows with a per-session frequency, so those messages can
		// show again in the new session.
		store.database.update("mkto_inapp", values,
				"mkto_is_enable" + 
				"!= -1 AND " + "mkto_inapp_frequency" + "= '" + "ONCE_PER_SESSION_UNTIL_ACTION" + "' OR " +
				"mkto_inapp_frequency" +"= '"+  "ONCE_PER_SESSION" + 
				"' ",	new String[] { });
		store.closeDatabase();
		}
		// Reloads the in-app list after the update, so the app-open checkpoint below can trigger
		// one of the re-enabled messages.
		Dorderia.updateInAppList(context);
		saveCheckpoint("mkt_app_open", "internal", null);
		// Increment the stored app open count
		int openCount = 0;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("com.mkto.mobile", Context.MODE_PRIVATE);
			try {
				// If the key holds a non-int value the cast fails, the count stays 0 and is
				// rewritten as 1.
				openCount = prefs.getInt("mkt_app_open", openCount);
			} catch (ClassCastException e) {}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("mkt_app_open", openCount + 1);
			// commit writes to disk before returning, on the calling thread.
			editor.commit();
		}
	}
	
	public void saveCheckpoint(String name, String eventDataType,
			JSONObject metadata) {
		synchronized (this) {
			try {
				JSONObject json = createEventJson("checkpoint");
				json.put("name", name);
				if (metadata != null) {
					json.put("metadata", metadata);
				}
				json.put("type", eventDataType);
				sendEvent(json.toString());
				// The same checkpoint JSON serves as the trigger lookup, through its name field.
				showTriggeredInApp(json.toString());
				if (eventDataType.equalsIgnoreCase("custom")) {
					Log.i("MKTO",
							name + " saved successfully.");
				}
			} catch (Exception e) {
				Log.e("MKTO", "Failed to create & save checkpoint");
			}
		}
	}
	
	public JSONObject createEventJson(String eventType)
			throws JSONException {
		synchronized (this) {
			JSONObject json = new JSONObject();
			json.put("event_type", eventType);
			// Seconds since the epoch by integer division: 12,345 ms gives 12.
			json.put("timestamp", System.currentTimeMillis() / 1000);
			return json;
		}
	}
	
	public void updateTestDevice(String pushToken) {
		try {
			boolean testDevice = SdkUtils.loadBooleanPref(context, "mkto.testDevice");
			if (testDevice) {
				// The event is sent only for a device flagged as a test device and only with a
				// non-empty token.
				if (pushToken != null && pushToken.length() != 0) {
					JSONObject json = createEventJson("update_test_device");
					json.put("push_token", pushToken);
					sendEvent(json.toString());
					Log.i("MKTO",
					"Updating test device push token.");
				} else {
					Log.i("MKTO",
							"Updating test device push token is null or empty, not sending update_test_device event.");
				}
			}
		} catch (Exception e) {
			Log.e("MKTO", "failed to create user JSON Object");
		}
	}
	public void reportInAppDisplayed(String cid) {
		try {
			// Set before the event is built, so even if building it fails no other triggered
			// message is shown.
			this.inAppShowing = true;
			JSONObject eventObj = createEventJson("inapp");
			JSONObject inappObj = new JSONObject();
			inappObj.put("subtype", "displayed");
			inappObj.put("cid", cid);
			eventObj.put("inapp", inappObj);

			sendEvent(eventObj.toString());
			submitPendingData(true);

		} catch (Exception e) {
			Log.e("MKTO", "Failed to create push JSON Object");
		}
	}
	public void reportInAppTapped(String cid) {
		try {
			JSONObject eventObj = createEventJson("inapp");
			JSONObject inappObj = new JSONObject();
			inappObj.put("subtype", "tapped");
			inappObj.put("cid", cid);
			eventObj.put("inapp", inappObj);

			sendEvent(eventObj.toString());
			submitPendingData(true);

		} catch (Exception e) {
			Log.e("MKTO", "Failed to create push open JSON Object");

		}

	}
	public void reportPushDelivered(long pushId) {
		try {
			JSONObject eventObj = createEventJson("push");
			JSONObject pushObj = new JSONObject();
			pushObj.put("subtype", "delivered");
			// The numeric push id is stored under cid, the same key in-app events use for their
			// string id.
			pushObj.put("cid", pushId);
			eventObj.put("push", pushObj);

			sendEvent(eventObj.toString());
			submitPendingData(true);

		} catch (Exception e) {
			Log.e("MKTO", "Failed to create push JSON Object");
		}

	}
	public void submitPendingData(final boolean force) {

		// Returns without queueing while a run is in progress.
		if (reporting)
			return;

		Runnable reportRunnable = new Runnable() {

			@Override
			public void run() {
				reporting = true;
				if (!Dorderia.isSDKInitalized()) {
					Log.e("MKTO",
							"Failed to report data, DorderiaSDK is not initialized.");
					reporting = false;
					return;
				}
				if (Dorderia.isSecureModeEnabled()) {
					String ak = SdkUtils.loadStringPref(context, "mkto.accessKey");
					String sign = SdkUtils.loadStringPref(context, "mkto.signature");
					String email = SdkUtils.loadStringPref(context, "mkto.email");
					long ts = SdkUtils.loadLongPref(context, "mkto.timestamp", 0);
					if (!SdkUtils.isValidConfig(ak, sign, ts, email)) {
						Log.e("MKTO",
								"App is in Secure mode but could not found valid Security Token , Please set valid Security Signature using setSecureSignature method.");
						reporting = false;
						return;
					}
				}
				// Unless forced, report at most once every 5 minutes
				if (!force && (lastReportTime >= System.currentTimeMillis() - 300000)) {
					reporting = false;
					return;
				}
				try {

					EventStore store = EventStore.getInstance(context);
					EventBatch eventsBatch = store.loadEvents();
					// A missing or empty batch means nothing to send.
					if ((eventsBatch == null)
							|| eventsBatch.ids.length == 0) {
						reporting = false;
						return;
					}
					JSONObject response = ApiClient.post(
							buildEventsUrl(EventReporter.this),
							eventsBatch.payload, context);
					// Events are deleted only on success; otherwise they stay for a later run,
					// while the report time is recorded either way and so restarts the 5-minute
					// window.
					if (response.optBoolean("success")) {
						store.deleteEvents(eventsBatch.ids);
					}
					recordReportTime(EventReporter.this);
					Log.i("MKTO", "Submitted all data successfully");
				} catch (MktoException mo) {
					reporting = false;
				} catch (Exception e) {
					reporting = false;
				} finally {
					// Clears the flag on every exit from the try, including the returns above.
					reporting = false;
				}
			}
		};
		synchronized (this) {
			// Posted to the reporter thread's queue, or run inline when already on that thread.
			EventThreads.runOnReporterThread(reportRunnable);
		}
	}

	public static void recordReportTime(EventReporter reporter) {

		synchronized (reporter) {
			reporter.lastReportTime = System.currentTimeMillis();
			// Also saved under "last_report"; lastReportTime itself starts at 0 on each new
			// instance.
			SdkUtils.storeLongPref(reporter.context, "last_report", reporter.lastReportTime);
		}
	}
	
	public void reportInvalidDevice(String inactivePushToken) {
		try {
			JSONObject eventObj = createEventJson("push");
			JSONObject pushObj = new JSONObject();
			pushObj.put("subtype", "invalid_device");
			pushObj.put("invalid_device", inactivePushToken);
			eventObj.put("push", pushObj);

			sendEvent(eventObj.toString());
			submitPendingData(true);

		} catch (Exception e) {
			Log.e("MKTO", "Failed to create user JSON Object");
		}

	}

	/**
	 * True while no app session is running, so the resume that opens one sends the queue at once.
	 */
	public boolean shouldForceSubmit() {
		return !sessionStartTimes.containsKey("mkt_app_session");
	}
}
