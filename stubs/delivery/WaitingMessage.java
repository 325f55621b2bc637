// Stand-in for a message waiting with its arrival time (obfuscated in the build), as JobTask kind 15 queues it.
package delivery;

import app.messaging.PushMessage;

public final class WaitingMessage {
    public final PushMessage message;
    public final long arrivalTime;

    public WaitingMessage(PushMessage message, long arrivalTime) {
        this.message = message;
        this.arrivalTime = arrivalTime;
    }
}
