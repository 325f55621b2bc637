// Stand-in for the blocking wait on an asynchronous task (invented name), as BackgroundTask mode 5 calls it.
package app.util;

import app.completion.PendingTask;

public final class TaskWaiter {
    public static Object await(PendingTask task) {
        throw new UnsupportedOperationException("stand-in");
    }
}
