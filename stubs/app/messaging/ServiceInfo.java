// Stand-in for Firebase messaging's metadata (invented name): the service version and sender id BackgroundTask
// mode 5 reads.
package app.messaging;

import firebase.FirebaseApp;

public abstract class ServiceInfo {
    public static String of(FirebaseApp app) {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract int getVersion();
}
