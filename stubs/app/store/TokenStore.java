// Stand-in for Firebase messaging's RPC client (invented name): the app and the request BackgroundTask mode 5 sends.
package app.store;

import android.os.Bundle;

import app.completion.PendingTask;

public abstract class TokenStore {
    /** The app (a firebase.FirebaseApp). */
    public Object appContext;

    public abstract PendingTask request(String senderId, Bundle extras, boolean installationIdEnabled);
}
