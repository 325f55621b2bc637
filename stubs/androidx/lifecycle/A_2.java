// Stand-in for AndroidX's process lifecycle owner (obfuscated name): the counters, flags and registry
// DispatchRunnable kind 7 uses.
package androidx.lifecycle;

public class A_2 {
    /** Started activities. */
    public int h;
    /** Resumed activities. */
    public int i;
    /** Pause sent. */
    public boolean j;
    /** Stop sent. */
    public boolean k;
    public s_2 m;
}
