// Stand-in for AndroidX's LifecycleRegistry: only the event dispatch DispatchRunnable kind 7 calls.
package androidx.lifecycle;

public abstract class LifecycleRegistry extends Lifecycle {
    public abstract void handleLifecycleEvent(Lifecycle.Event event);
}
