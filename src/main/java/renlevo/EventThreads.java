/*
 * Starts three named handler threads when the class loads and lets callers queue work on the
 * logger or reporter thread; a task already on that thread runs inline instead.
 */
package renlevo;

/**
 * This is utility class, which implements Worker thread for Reporting and
 * logging data asynchronously.
 */
public final class EventThreads {

	public static WorkerThread loggerThread = new WorkerThread(
			"MktoEventLogger");
	public static WorkerThread reporterThread = new WorkerThread(
			"MktoEventReportor");
	public static WorkerThread inAppThread = new WorkerThread(
			"MktoInApp");
	static {
		loggerThread.start();
		reporterThread.start();
		inAppThread.start();
	}

	public static void runOnLoggerThread(Runnable r) {
		// Posted tasks run one at a time, in the order they were posted.
		if (Thread.currentThread() != loggerThread) {
			loggerThread.postToHandler(r);
		} else {
			r.run();
		}
	}

	public static void runOnReporterThread(Runnable r) {
		if (Thread.currentThread() != reporterThread) {
			reporterThread.postToHandler(r);
		} else {
			r.run();
		}
	}
}
