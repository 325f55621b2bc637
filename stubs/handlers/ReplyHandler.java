// Stand-in for a Flutter embedding's key-event reply callback that PluginTaskHandler implements: only the overridden method.
package handlers;

public interface ReplyHandler {
    void onReply(Object reply);
}
