// Stand-in for AndroidX's ProcessLifecycleOwner: the counters, flags and registry DispatchRunnable kind 7 uses.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    /** Started activities. */
    public int startedCounter;
    /** Resumed activities. */
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry;
}
