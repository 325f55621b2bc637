// Stand-in for the messaging plugin's background engine (invented name): the instance and executor BackgroundTask
// mode 2 posts to. It is the dispatcher JobTask kind 15 runs on.
package app.engine;

public abstract class BackgroundEngine extends d2.n_2 {
    /** The TaskExecutor messages are posted to. */
    public Object executor;

    public static BackgroundEngine getInstance() {
        throw new UnsupportedOperationException("stand-in");
    }
}
