// Stand-in for Firebase messaging's continuation that turns an RPC reply into a token: only the
// constructor SoundPlayer.fetchToken calls.
package actions;

import messaging.RequestClient;

public final class CallbackAction {
    public final RequestClient client;
    public final int kind;

    public CallbackAction(RequestClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }
}
