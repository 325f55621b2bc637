// Stand-in for a library work handle (invented name): the store guard DispatchRunnable kind 14 runs work under.
package work;

import tasks.TaskExecutor;

public class WorkHandle {
    public TaskExecutor taskExecutor;
}
