// Stand-in for a store guard that runs work under its lock (invented name): only the call DispatchRunnable
// kind 14 makes.
package taskqueue;

import guards.GuardedWork;

import tasks.TaskExecutor;

public interface SerialTaskExecutor extends TaskExecutor {
    Object execute(GuardedWork work);
}
