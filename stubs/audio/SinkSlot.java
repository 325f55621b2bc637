// Stand-in for an event stream's slot (invented name): the current sink and the endpoint, as LazyProvider kind 1 reads them.
package audio;

import java.util.concurrent.atomic.AtomicReference;

public class SinkSlot {
    /** An AtomicReference to the current sink. */
    public Object current = new AtomicReference();
    /** The events.EventEndpoint to notify. */
    public Object endpoint;
}
