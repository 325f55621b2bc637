// Stand-in for a preferences store's set of files in use (invented name): the lock and paths LazyProvider kind 2 uses.
package app.resume;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ActiveFiles {
    public static final Object lock = new Object();
    public static final Set<String> paths = new LinkedHashSet<>();
}
