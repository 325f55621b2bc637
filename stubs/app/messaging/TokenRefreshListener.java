// Stand-in for a stage of Firebase messaging's token deletion chain (invented name): only the constructor
// BackgroundTask mode 5 calls.
package app.messaging;

import java.util.concurrent.Executor;

public final class TokenRefreshListener {
    public final Object owner;
    public final Executor executor;
    public final int kind;

    public TokenRefreshListener(Object owner, Executor executor, int kind) {
        this.owner = owner;
        this.executor = executor;
        this.kind = kind;
    }
}
