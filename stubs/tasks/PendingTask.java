// Stand-in for a library's asynchronous task: only the members PluginTaskHandler's onComplete reads.
package tasks;

public interface PendingTask {
    boolean isSuccessful();

    Object getValue();

    Exception getException();
}
