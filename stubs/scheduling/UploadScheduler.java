// Stand-in for datatransport's upload work scheduler (WorkScheduler).
package scheduling;

import contexts.EventContext;

public interface UploadScheduler {
    void schedule(EventContext context, int attempt, boolean force);
}
