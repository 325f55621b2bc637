// Stand-in for a messaging library's message dispatcher (obfuscated name): the fields and report method
// JobTask kind 15 uses.
package d2;

import app.messaging.PushMessage;

public abstract class n_2 {
    /** The delivery.Clock. */
    public Object clock;
    /** The delivery.MessageObserver, or null. */
    public Object observer;
    /** The listeners (an ArrayList of delivery.MessageListener). */
    public Object listeners;
    /** The messages waiting for a listener (an ArrayDeque of delivery.WaitingMessage). */
    public Object waiting;

    /** Reports a message that was dropped, with the reason. */
    public abstract void reportDropped(PushMessage message, String reason);
}
