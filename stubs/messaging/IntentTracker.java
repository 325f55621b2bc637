// Stand-in for Firebase messaging's recording of a handled message intent.
package messaging;

import android.content.Intent;

public final class IntentTracker {
    public static void record(Intent intent) {
        throw new UnsupportedOperationException("stand-in");
    }
}
