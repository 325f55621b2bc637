// Stand-in for the executor that runs each task at once on the calling thread (invented name).
package app.executors;

import java.util.concurrent.Executor;

public final class InlineExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
