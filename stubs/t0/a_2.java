// Stand-in for datatransport's logging helper: tags and writes through android.util.Log.
package t0;

import android.util.Log;

public final class a_2 {
    public static String f(String name) {
        return name;
    }

    public static void c(String name, String format, Object arg) {
        String tag = f(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg));
        }
    }
}
