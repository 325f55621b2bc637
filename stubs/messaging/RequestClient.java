// Stand-in for Firebase messaging's RPC client: the app field and the request SoundPlayer.fetchToken and
// BackgroundTask mode 5 send.
package messaging;

import android.os.Bundle;

import app.completion.PendingTask;

public abstract class RequestClient {
    /** The app (a firebase.FirebaseApp). */
    public Object app;

    public abstract PendingTask send(String senderId, Bundle extras, boolean installationIdEnabled);
}
