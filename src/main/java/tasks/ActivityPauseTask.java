/*
 * Handles an activity pause. While holding the reporter's lock it lowers the resumed-activity
 * count, queues a SessionEndTask on the logger worker thread and asks for a submission that is not
 * forced; it then reports itself finished.
 */
package tasks;

import android.app.Activity;
import android.os.Handler;

import renlevo.EventReporter;
import renlevo.EventThreads;
import renlevo.SessionEndTask;
import renlevo.WorkerThread;

import com.dorderia.Dorderia;

public final class ActivityPauseTask implements Runnable {
    public final Dorderia dorderia;
    public final Activity activity;

    public ActivityPauseTask(Dorderia dorderia, Activity activity) {
        this.dorderia = dorderia;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final EventReporter reporter = dorderia.getEventReporter(activity);
        synchronized (reporter) {
            reporter.resumedActivityCount--;
            final SessionEndTask sessionEndTask = new SessionEndTask(reporter);
            final WorkerThread worker = EventThreads.loggerThread;
            // Lazily create the handler bound to the worker thread's looper
            synchronized (worker) {
                if (worker.handler == null) {
                    worker.handler = new Handler(worker.getLooper());
                }
            }
            // A zero delay still only queues the task; it runs later on the worker thread, after
            // messages already queued there.
            worker.handler.postDelayed(sessionEndTask, 0L);
            reporter.submitPendingData(false);
        }
        Dorderia.finishTask(dorderia);
    }
}
