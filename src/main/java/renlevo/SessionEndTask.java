/*
 * Ends the app session once no activity is resumed. It takes the start time stored under
 * "mkt_app_session" and removes it so the session ends only once, then reports the span up to now.
 */
package renlevo;

import android.util.Log;

public final class SessionEndTask implements Runnable {
    public final EventReporter reporter;

    public SessionEndTask(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        try {
            if (reporter.resumedActivityCount <= 0 && reporter.sessionStartTimes != null && !reporter.sessionStartTimes.isEmpty() && reporter.sessionStartTimes.containsKey("mkt_app_session")) {
                final long startTime = reporter.sessionStartTimes.get("mkt_app_session");
                reporter.sessionStartTimes.remove("mkt_app_session");

                // A start time of zero or less is not reported, though its entry has still been
                // removed.
                if (startTime > 0) {
                    EventReporter.reportSessionEnd(reporter, startTime, System.nanoTime());
                }
                Log.i("MKTO", "Ending app session");
            }
        } catch (Exception e) {
            // Any failure, including a missing reporter map, is only logged.
            Log.e("MKTO", "Failed to save session time");
        }
    }
}
