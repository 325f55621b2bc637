// Stand-in for datatransport's task that reschedules uploads for stored contexts: the fields PluginTaskHandler reads.
package scheduling;

import contexts.EventContext;

public class RescheduleTask {
    public Object store;
    public Scheduler scheduler;

    /** The upload scheduler. */
    public interface Scheduler {
        void schedule(EventContext context, int attempt, boolean force);
    }
}
