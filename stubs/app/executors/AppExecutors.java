// Stand-in for Firebase messaging's executor factory (invented name), as BackgroundTask mode 5 calls it.
package app.executors;

import java.util.concurrent.ExecutorService;

public final class AppExecutors {
    public static ExecutorService getExecutor() {
        throw new UnsupportedOperationException("stand-in");
    }
}
