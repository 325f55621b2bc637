// Stand-in for a messaging library's message listener (obfuscated in the build).
package delivery;

import app.messaging.PushMessage;

public interface MessageListener {
    void onMessage(PushMessage message);
}
