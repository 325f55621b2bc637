// Stand-in for Firebase messaging's metadata: the service version and sender id SoundPlayer.fetchToken and
// BackgroundTask mode 5 read.
package registration;

import firebase.FirebaseApp;

public abstract class ClientMetadata {
    public static String getDefaultSenderId(FirebaseApp app) {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract int getGmsVersionCode();
}
