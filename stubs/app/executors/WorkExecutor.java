// Stand-in for datatransport's store guard (invented name): runs the guarded work BackgroundTask hands it.
package app.executors;

public interface WorkExecutor {
    Object submit(guards.GuardedWork work);
}
