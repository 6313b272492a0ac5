package renlevo;

import org.json.JSONObject;

public final class CustomEventTask implements Runnable {
    public final EventReporter session;
    public final String name;
    public final JSONObject params;

    public CustomEventTask(EventReporter session, String name, JSONObject params) {
        this.session = session;
        this.name = name;
        this.params = params;
    }

        @Override
        public final void run() {
            // Stored as type "custom", then submitted without forcing.
            session.saveCheckpoint(name, "custom", params);
            session.submitPendingData(false);
    }
}
