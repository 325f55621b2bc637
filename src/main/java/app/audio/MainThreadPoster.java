/*
 * post wraps an action in an ActionRunnable of kind 0 and queues it on a handler bound to the main
 * looper.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;

import r2.a_2;

/// Posts actions to the main-thread looper.
public abstract class MainThreadPoster { public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static void post(final a_2 action) {
        mainHandler.post(new ActionRunnable(action, 0));
    }

}
