// Stand-in for AndroidX's lifecycle event (obfuscated name): the two events DispatchRunnable kind 7 sends.
package androidx.lifecycle;

public enum j_2 {
    ON_PAUSE,
    ON_STOP
}
