package renlevo;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * An utility class providing safe mechanism for Logging and Reporting using the
 * Worker Thread and Handlers.
 */
public final class WorkerThread extends HandlerThread {

	public Handler handler;

	public WorkerThread(String name) {
		super(name);
	}

	/**
	 * getLooper waits until the thread's looper exists. The handler is built once under the lock
	 * and posting happens outside it.
	 */
	public void postToHandler(Runnable runnable) {
		Handler tempHandler = null;
		synchronized (this) {
			if (handler == null) {
				handler = new Handler(getLooper());
			}
			tempHandler = handler;
		}
		tempHandler.post(runnable);
	}
}
