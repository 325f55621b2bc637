// Stand-in for datatransport's store guard (invented name): runs the guarded work BackgroundTask hands it.
package app.executors;

public interface WorkExecutor {
    Object submit(x0.b_2 work);
}
