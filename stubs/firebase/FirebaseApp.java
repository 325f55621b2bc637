// Stand-in for Firebase's FirebaseApp: lookup by name and delete, as JobTask kind 13 calls them, and the context
// and liveness check SoundPlayer's token role uses.
package firebase;

import android.content.Context;

public abstract class FirebaseApp {
    public Context context;

    public static FirebaseApp getInstance(String name) {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract void delete();

    /** Throws when the app has been deleted. */
    public abstract void checkNotDeleted();
}
