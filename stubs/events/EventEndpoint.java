// Stand-in for an event channel's endpoint (invented name): the messenger and channel name LazyProvider kind 1 sends on.
package events;

import io.flutter.plugin.common.BinaryMessenger;

public class EventEndpoint {
    public BinaryMessenger messenger;
    public String channelName;
}
