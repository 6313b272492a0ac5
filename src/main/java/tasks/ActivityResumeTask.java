/*
 * Handles an activity resume. While holding the reporter's lock it raises the resumed-activity
 * count that SessionEndTask checks, then submits pending data, forced when the reporter says so.
 * It then reports itself finished.
 */
package tasks;

import android.app.Activity;

import renlevo.EventReporter;

import com.dorderia.Dorderia;

public final class ActivityResumeTask implements Runnable {
    public final Dorderia dorderia;
    public final Activity activity;

    public ActivityResumeTask(Dorderia dorderia, Activity activity) {
        this.dorderia = dorderia;
        this.activity = activity;
    }

    @Override public final void run() {
        final EventReporter reporter = dorderia.getEventReporter(activity);
        synchronized (reporter) {
            reporter.resumedActivityCount++;
            reporter.submitPendingData(reporter.shouldForceSubmit());
        }
        Dorderia.finishTask(dorderia);
    }
}
