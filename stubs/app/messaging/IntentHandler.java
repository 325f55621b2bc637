// Stand-in for Firebase messaging's intent handler (invented name), as BackgroundTask mode 4 calls it.
package app.messaging;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
