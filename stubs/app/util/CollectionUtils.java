// Stand-in for the messaging plugin's foreground check (invented name), as BackgroundTask mode 2 calls it.
package app.util;

import android.content.Context;

public final class CollectionUtils {
    public static boolean isInForeground(Context context) {
        throw new UnsupportedOperationException("stand-in");
    }
}
