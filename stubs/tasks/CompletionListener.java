// Stand-in for a library's task-completion listener that PluginTaskHandler implements: only the overridden method.
package tasks;

import app.completion.PendingTask;

public interface CompletionListener {
    void onComplete(PendingTask task);
}
