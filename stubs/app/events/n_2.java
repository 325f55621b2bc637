// Stand-in for Firebase components' lazy set (obfuscated name): the two sets JobTask kind 3 fills.
package app.events;

import java.util.Set;

public class n_2 {
    /** Providers queued until b exists. */
    public Set a;
    /** The provided values, or null before the set is first read. */
    public volatile Set b;
}
