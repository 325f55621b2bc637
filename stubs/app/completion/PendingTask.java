// Stand-in for an asynchronous task (invented name): the chaining calls SoundPlayer.fetchToken and
// BackgroundTask mode 5 make, and the outcome PluginTaskHandler's onComplete and
// SoundPlayer.extractException read.
package app.completion;

import java.util.concurrent.Executor;

public interface PendingTask {
    /** Continues with another task built from this one's result. */
    PendingTask continueWithTask(Executor executor, Object continuation);

    /** Continues with a value computed from this one's result. */
    PendingTask continueWith(Executor executor, Object continuation);

    boolean isSuccessful();

    Object getResult();

    Exception getException();
}
