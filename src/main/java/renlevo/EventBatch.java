package renlevo;

/**
 * Events loaded by EventStore.loadEvents: the payload joins them with newlines, and ids follow the
 * same order.
 */
public final class EventBatch {
    public final String payload;
    public final String[] ids;

    public EventBatch(String payload, String[] ids) {
        this.payload = payload;
        this.ids = ids;
    }
}
