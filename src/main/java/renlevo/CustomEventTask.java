/*
 * Records a named custom event by saving it through the reporter as a checkpoint of type "custom"
 * with its parameters, then asks for a submission of pending data that is not forced.
 */
package renlevo;

import org.json.JSONObject;

public final class CustomEventTask implements Runnable {
    public final EventReporter reporter;
    public final String name;
    public final JSONObject params;

    public CustomEventTask(EventReporter reporter, String name, JSONObject params) {
        this.reporter = reporter;
        this.name = name;
        this.params = params;
    }

        @Override
        public final void run() {
            reporter.saveCheckpoint(name, "custom", params);
            reporter.submitPendingData(false);
    }
}
