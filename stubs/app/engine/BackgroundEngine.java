// Stand-in for the messaging plugin's background engine (invented name): the instance and executor BackgroundTask
// mode 2 posts to, and the message dispatch parts (clock, observer, listeners, waiting queue, drop report) that
// JobTask kind 15 uses when it runs there.
package app.engine;

import app.messaging.PushMessage;

public abstract class BackgroundEngine {
    /** The TaskExecutor messages are posted to. */
    public Object executor;
    /** The clock (a firebase.MergedLambda). */
    public Object clock;
    /** The delivery.MessageObserver, or null. */
    public Object observer;
    /** The listeners (an ArrayList of delivery.MessageListener). */
    public Object listeners;
    /** The messages waiting for a listener (an ArrayDeque of delivery.WaitingMessage). */
    public Object waiting;

    public static BackgroundEngine getInstance() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Reports a message that was dropped, with the reason. */
    public abstract void reportDropped(PushMessage message, String reason);
}
