// Stand-in for a continuation of Firebase messaging's RPC client (invented name): only the constructor
// BackgroundTask mode 5 calls, and the scheduling report mode 6 makes to it.
package app.listeners;

public final class StoreCallback {
    public final Object owner;
    public final int kind;
    /** The last scheduling report: null when the event was scheduled, else the failure. */
    public Exception scheduleError;

    public StoreCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public void onSchedule(Exception error) {
        this.scheduleError = error;
    }
}
