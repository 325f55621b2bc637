// Stand-in for the last stage of Firebase messaging's token deletion chain (invented name): only the constructor
// BackgroundTask mode 5 calls.
package app.messaging;

public final class DeleteListener {
    public final Object owner;
    public final int kind;

    public DeleteListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
