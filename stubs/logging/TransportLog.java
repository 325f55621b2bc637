// Stand-in for datatransport's logging helper: tags and writes through android.util.Log.
package logging;

import android.util.Log;

/**
 * Writes through android.util.Log only when the tag is loggable; tag returns the name unchanged in
 * this stub, unlike datatransport, which adds a prefix.
 */
public final class TransportLog {
    public static String tag(String name) {
        return name;
    }

    public static void error(String name, String message, Throwable e) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, e);
        }
    }

    public static void debug(String name, String format, Object arg) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg));
        }
    }
}
