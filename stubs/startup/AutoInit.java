// Stand-in for Firebase messaging's auto-init setting: the flag and the messaging object DispatchRunnable kind 6 uses.
package startup;

public abstract class AutoInit {
    /** The FirebaseMessaging it belongs to. */
    public Object target;

    public abstract boolean isEnabled();
}
