// Stand-in for a Flutter embedding's key-event response handler that PluginTaskHandler.onReply notifies.
package components;

public interface SyncScheduler {
    void onHandled(boolean handled);
}
