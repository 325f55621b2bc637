// Stand-in for a continuation of Firebase messaging's RPC client (invented name): only the constructor
// BackgroundTask mode 5 calls.
package app.listeners;

public final class StoreCallback {
    public final Object owner;
    public final int kind;

    public StoreCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
