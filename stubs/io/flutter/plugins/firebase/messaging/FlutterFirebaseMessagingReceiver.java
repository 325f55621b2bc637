// Stand-in for the Firebase messaging plugin's receiver: only the static map BackgroundTask mode 2 reads.
package io.flutter.plugins.firebase.messaging;

import java.util.HashMap;

public class FlutterFirebaseMessagingReceiver {
    public static final HashMap a = new HashMap();
}
