// Stand-in for a stage of Firebase messaging's token request and deletion chains: only the constructor
// SoundPlayer.fetchToken and BackgroundTask mode 5 call.
package registration;

import java.util.concurrent.Executor;

public final class TokenStep {
    public final Object owner;
    public final Executor executor;
    public final int kind;

    public TokenStep(Object owner, Executor executor, int kind) {
        this.owner = owner;
        this.executor = executor;
        this.kind = kind;
    }
}
