// Stand-in for datatransport's transport context (backend, priority, extras).
package contexts;

import builders.ContextBuilder;

import priorities.Priority;

/**
 * Holds a backend name, priority and extras as public fields.
 */
public class EventContext {
    public final String backendName;
    public final Priority priority;
    public final byte[] extras;

    public EventContext(String backendName, Priority priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }

    /**
     * Priority starts null here, unlike datatransport, whose builder defaults it to DEFAULT.
     */
    public static ContextBuilder builder() {
        return new ContextBuilder();
    }
}
