// Stand-in for Google datatransport's SQLite event store: only the members MethodDispatcher's kept library branches call.
package w0;

import android.database.sqlite.SQLiteDatabase;

public class i_2 {
    public Clock j;
    public a_2 l;
    public java.util.function.Supplier<?> m;

    public SQLiteDatabase a() {
        throw new UnsupportedOperationException("stand-in");
    }

    public Object c(g_2 function) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void e(long count, metrics.DropReason reason, String transportName) {
        throw new UnsupportedOperationException("stand-in");
    }

    public static Long b(SQLiteDatabase database, contexts.EventContext context) {
        throw new UnsupportedOperationException("stand-in");
    }

    public static String g(Iterable events) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** The store's time source. */
    public interface Clock {
        long c();
    }
}
