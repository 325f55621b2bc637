// Stand-in for datatransport's logging helper under its other name: see logging.TransportLog.
package t0;

import logging.TransportLog;

public final class a_2 {
    public static String f(String name) {
        return TransportLog.tag(name);
    }

    public static void c(String name, String format, Object arg) {
        TransportLog.debug(name, format, arg);
    }
}
