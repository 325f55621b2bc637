// Stand-in for a pending asynchronous task: the two chaining calls SoundPlayer.fetchToken makes.
package async;

import java.util.concurrent.Executor;

public interface Promise {
    /** Continues with another task built from this one's result. */
    Promise chain(Executor executor, Object continuation);

    /** Continues with a value computed from this one's result. */
    Promise transform(Executor executor, Object continuation);
}
