/*
 * Reports that a push notification was opened. It builds a "push" event with subtype "opened" and
 * the campaign id, passes its JSON text to the reporter, then forces a submission of pending data.
 * Ids of zero or below are logged and dropped.
 */
package renlevo;

import android.util.Log;

import org.json.JSONObject;

public final class PushOpenTask implements Runnable {
    public final EventReporter reporter;
    public final long campaignId;

    public PushOpenTask(EventReporter reporter, long campaignId) {
        this.reporter = reporter;
        this.campaignId = campaignId;
    }

    @Override
    public final void run() {
        if (campaignId <= 0) {
            Log.e("MKTO", "Invalid campaign id");
            return;
        }
        try {
            final JSONObject event = reporter.createEventJson("push");
            final JSONObject push = new JSONObject();
            push.put("subtype", "opened");
            push.put("cid", campaignId);
            event.put("push", push);
            reporter.sendEvent(event.toString());
            reporter.submitPendingData(true);
        } catch (Exception e) {
            Log.e("MKTO", "Failed to create push open JSON Object");
        }
    }
}
