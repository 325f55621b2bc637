// Stand-in for a library work handle (invented name): the store guard DispatchRunnable kind 14 runs work under.
package work;

import guards.SyncGuard;

public class WorkHandle {
    public SyncGuard guard;
}
