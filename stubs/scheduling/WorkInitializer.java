// Stand-in for datatransport's WorkInitializer, which reschedules uploads for stored contexts: the guard DispatchRunnable
// kind 14 runs its work under, and the fields that work (PluginTaskHandler's default branch) reads.
package scheduling;

import guards.SyncGuard;

public class WorkInitializer {
    public Object store;
    public UploadScheduler scheduler;
    public SyncGuard guard;
}
