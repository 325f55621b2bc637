// Stand-in for AndroidX's lifecycle registry (obfuscated name): only the event dispatch DispatchRunnable kind 7 calls.
package androidx.lifecycle;

public abstract class s_2 {
    public abstract void e(j_2 event);
}
