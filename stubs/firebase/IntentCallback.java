// Stand-in for a Firebase messaging intent callback (obfuscated in the build), as JobTask kind 20 calls it.
package firebase;

import android.content.Intent;

public interface IntentCallback {
    void handleIntent(Intent intent);
}
