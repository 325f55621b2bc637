// Stand-in for Firebase's app instance: the context and the liveness check SoundPlayer's token role uses.
package appcore;

import android.content.Context;

public abstract class AppInstance {
    public Context context;

    /** Throws when the app has been deleted. */
    public abstract void ensureActive();
}
