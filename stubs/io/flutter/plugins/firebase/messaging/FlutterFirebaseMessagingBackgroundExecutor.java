// Stand-in for the Firebase messaging plugin's background executor: only the call JobTask kind 14 makes.
package io.flutter.plugins.firebase.messaging;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;

public abstract class FlutterFirebaseMessagingBackgroundExecutor {
    /** Hands one message intent to the Dart background isolate; the latch counts down when it is handled. */
    public abstract void executeDartCallbackInBackgroundIsolate(Intent intent, CountDownLatch latch);
}
