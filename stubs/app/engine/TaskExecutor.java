// Stand-in for the background engine's executor type (invented name).
package app.engine;

public interface TaskExecutor {
    void execute(Runnable task);
}
