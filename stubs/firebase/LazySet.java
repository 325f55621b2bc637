// Stand-in for Firebase components' LazySet: the two sets JobTask kind 3 fills.
package firebase;

import java.util.Set;

public class LazySet {
    /** Providers queued until actualSet exists. */
    public Set providers;
    /** The provided values, or null before the set is first read. */
    public volatile Set actualSet;
}
