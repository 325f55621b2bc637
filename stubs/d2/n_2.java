// Stand-in for a messaging library's message dispatcher (obfuscated name): the fields and report method
// JobTask kind 15 uses.
package d2;

import s1.z_2;

public abstract class n_2 {
    /** The clock. */
    public Object c;
    /** The observer (k_2), or null. */
    public Object d;
    /** The listeners (an ArrayList of l_2). */
    public Object e;
    /** The messages waiting for a listener (an ArrayDeque of m). */
    public Object f;

    /** Reports a message that was dropped, with the reason. */
    public abstract void c(z_2 message, String reason);
}
