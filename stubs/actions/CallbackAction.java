// Stand-in for Firebase messaging's continuation that turns an RPC reply into a token: only the constructor
// SoundPlayer.fetchToken and BackgroundTask mode 5 call, and the scheduling report BackgroundTask mode 6 makes to it.
package actions;

import messaging.RequestClient;

public final class CallbackAction {
    public final RequestClient client;
    public final int kind;
    /** The last scheduling report: null when the event was scheduled, else the failure. */
    public Exception scheduleError;

    public CallbackAction(RequestClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    public void onSchedule(Exception error) {
        this.scheduleError = error;
    }
}
