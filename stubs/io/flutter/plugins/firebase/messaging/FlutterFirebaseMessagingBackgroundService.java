// Stand-in for the Firebase messaging plugin's background service: only the members JobTask kind 14 and
// BackgroundTask mode 2 use.
package io.flutter.plugins.firebase.messaging;

import android.content.Context;
import android.content.Intent;

public class FlutterFirebaseMessagingBackgroundService {
    /** Runs queued messages through Dart. */
    public static FlutterFirebaseMessagingBackgroundExecutor flutterBackgroundExecutor;

    /** Queues a message intent for the service. */
    public static void enqueueMessageProcessing(Context context, Intent messageIntent, boolean isHighPriority) {
        throw new UnsupportedOperationException("stand-in");
    }
}
