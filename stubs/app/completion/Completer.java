// Stand-in for a task completion source (invented name), as DispatchRunnable kind 12 and BackgroundTask
// modes 4 and 5 complete it.
package app.completion;

public interface Completer {
    void complete(Object result);

    void fail(Exception error);
}
