// Stand-in for the Firebase messaging plugin's background service: only the members JobTask kind 14 and
// BackgroundTask mode 2 use (r and e keep the obfuscated names JobTask calls).
package io.flutter.plugins.firebase.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

public class FlutterFirebaseMessagingBackgroundService {
    /** Runs queued messages through Dart. */
    public static BackgroundExecutor r;

    /** Queues a message intent for the service. */
    public static void enqueueMessageProcessing(Context context, Intent messageIntent, boolean isHighPriority) {
        throw new UnsupportedOperationException("stand-in");
    }

    public interface BackgroundExecutor {
        void e(Intent intent, CountDownLatch latch);
    }
}
