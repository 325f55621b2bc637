// Stand-in for a messaging library's message observer (obfuscated in the build).
package delivery;

import app.messaging.PushMessage;

public interface MessageObserver {
    void onMessage(PushMessage message);
}
