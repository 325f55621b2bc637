// Stand-in for Google datatransport's SQLite event store: only the members the kept library branches of MethodDispatcher,
// PluginTaskHandler, BackgroundTask and DispatchRunnable call. It is also the store guard (guards.SyncGuard) they run
// guarded work under.
package persistence;

import android.database.sqlite.SQLiteDatabase;

import contexts.EventContext;

import guards.GuardedWork;
import guards.SyncGuard;

import metrics.DropReason;

public class EventStore implements SyncGuard {
    public Clock clock;
    public EventStoreConfig config;
    public java.util.function.Supplier<?> packageName;

    public SQLiteDatabase getDatabase() {
        throw new UnsupportedOperationException("stand-in");
    }

    public Object inTransaction(Function function) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Runs the work in a critical section of the store and returns its result. */
    public Object runCriticalSection(GuardedWork work) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void recordDropped(long count, DropReason reason, String logSource) {
        throw new UnsupportedOperationException("stand-in");
    }

    public static Long getTransportContextId(SQLiteDatabase database, EventContext context) {
        throw new UnsupportedOperationException("stand-in");
    }

    public static String toIdList(Iterable events) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** The store's time source. */
    public interface Clock {
        long getTime();
    }

    /** Work the store runs on a database or a cursor (MethodDispatcher.apply implements it). */
    public interface Function {
        Object apply(Object obj);
    }
}
