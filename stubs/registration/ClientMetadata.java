// Stand-in for Firebase messaging's metadata: the service version and sender id SoundPlayer.fetchToken reads.
package registration;

import firebase.FirebaseApp;

public abstract class ClientMetadata {
    public static String senderIdOf(FirebaseApp app) {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract int serviceVersion();
}
