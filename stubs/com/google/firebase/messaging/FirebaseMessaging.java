// Stand-in for Firebase's FirebaseMessaging: only the members DispatchRunnable kind 6 and BackgroundTask
// mode 5 use.
package com.google.firebase.messaging;

import android.content.Context;

import app.alarm.SoundPlayer;

import firebase.FirebaseApp;

public abstract class FirebaseMessaging {
    public FirebaseApp firebaseApp;
    public Context context;
    /** The RPC helper (SoundPlayer built from an app instance and clients). */
    public SoundPlayer gmsRpc;

    /** The token store of a context. */
    public static Store getStore(Context context) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Starts a token fetch if the stored token needs one (auto-init). */
    public abstract void startSyncIfNecessary();

    /** The key the token is stored under. */
    public abstract String getSubtype();

    /** Records that an operation on a topic finished. */
    public abstract void topicOperationFinished(String topic, boolean success);

    /** The token store. */
    public interface Store {
        void deleteToken(String subtype, String authorizedEntity);
    }
}
