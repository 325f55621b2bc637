// Stand-in for datatransport's store function that records the next upload time of a transport context.
package persistence;

import contexts.EventContext;

public final class NextCallTimeUpdate implements EventStore.Function {
    public final long timestampMs;
    public final EventContext transportContext;

    public NextCallTimeUpdate(long timestampMs, EventContext transportContext) {
        this.timestampMs = timestampMs;
        this.transportContext = transportContext;
    }

    @Override
    public Object apply(Object obj) {
        throw new UnsupportedOperationException("stand-in");
    }
}
