// Stand-in for a Firebase messaging operation whose completion PluginTaskHandler sets.
package messaging;

public class PendingOperation {
    public Completion completion;

    /** Completes the operation's task. */
    public interface Completion {
        void setResult(Object result);
    }
}
