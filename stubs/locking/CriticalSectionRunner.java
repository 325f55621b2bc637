// Stand-in for datatransport's store guard as the store implements it (invented name): only the critical-section
// call DispatchRunnable kind 14 makes.
package locking;

import guards.GuardedWork;
import guards.SyncGuard;

public interface CriticalSectionRunner extends SyncGuard {
    Object runCriticalSection(GuardedWork work);
}
