// Stand-in for a library's task-completion listener that PluginTaskHandler implements: only the overridden method.
package tasks;

public interface CompletionListener {
    void onComplete(PendingTask task);
}
