// Stand-in for Firebase's FirebaseMessaging: only the members DispatchRunnable kind 6 and BackgroundTask
// mode 5 use, under the obfuscated names the code calls.
package com.google.firebase.messaging;

import android.content.Context;

import app.alarm.SoundPlayer;
import app.config.AppContext;

import messages.Token;

public abstract class FirebaseMessaging {
    /** The shared token value. */
    public static Token n;

    /** The app. */
    public AppContext a_3;
    /** The context. */
    public Context b;
    /** The RPC helper (SoundPlayer built from an app instance and clients). */
    public SoundPlayer d;

    /** The token store of a context. */
    public static Store e(Context context) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Starts a token fetch (auto-init). */
    public abstract void m();

    /** The key the token is stored under. */
    public abstract String f();

    /** Records that an operation on a topic finished. */
    public abstract void i(String topic, boolean success);

    /** The token store. */
    public interface Store {
        void c(String key, String senderId);
    }
}
