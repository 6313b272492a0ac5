package renlevo;

import android.util.Log;

public final class SessionEndTask implements Runnable {
    public final EventReporter session;

    public SessionEndTask(EventReporter session) {
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            // Ends the session only when no activity is counted as resumed and a start time was
            // recorded.
            if (session.eventCount <= 0 && session.sessionStartTimes != null && !session.sessionStartTimes.isEmpty() && session.sessionStartTimes.containsKey("mkt_app_session")) {
                final long startTime = session.sessionStartTimes.get("mkt_app_session");
                // The entry is removed before reporting, so a second run cannot report the same
                // session again.
                session.sessionStartTimes.remove("mkt_app_session");

                // A non-positive start time clears the entry without reporting.
                if (startTime > 0) {
                    EventReporter.reportSessionEnd(session, startTime, System.nanoTime());
                }
                Log.i("MKTO", "Ending app session");
            }
        } catch (Exception e) {
            Log.e("MKTO", "Failed to save session time");
        }
    }
}
