// Stand-in for the messaging plugin's store of received notifications (invented name), as BackgroundTask mode 2 uses it.
package app.messages;

import app.messaging.PushMessage;

public abstract class MessageQueue {
    public static MessageQueue getInstance() {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract void enqueue(PushMessage message);
}
