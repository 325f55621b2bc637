// Stand-in for Google datatransport's SQLite event store: only the members the kept library branches of PluginTaskHandler call.
package persistence;

import android.database.sqlite.SQLiteDatabase;

import metrics.DropReason;

public class EventStore {
    public Clock clock;
    public Config config;

    public SQLiteDatabase getDatabase() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void recordDropped(int count, DropReason reason, String logSource) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** The store's time source. */
    public interface Clock {
        long getTime();
    }

    /** The store's settings. */
    public static class Config {
        public long cleanUpAgeMillis;
    }
}
