// Stand-in for the messaging plugin's background-handling setting (invented name), as BackgroundTask mode 2 reads it.
package app.engine;

import android.content.Context;

public final class ServiceMode {
    public static int getMode(Context context) {
        throw new UnsupportedOperationException("stand-in");
    }
}
