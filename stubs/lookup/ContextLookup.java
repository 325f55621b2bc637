// Stand-in for a library lookup (invented name) whose entries for a context LazyProvider kind 7 checks.
package lookup;

import android.content.Context;

import java.util.List;

public final class ContextLookup {
    public static List<Object> entries(Context context) {
        throw new UnsupportedOperationException("stand-in");
    }
}
