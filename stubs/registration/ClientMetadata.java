// Stand-in for Firebase messaging's metadata: the service version and sender id SoundPlayer.fetchToken reads.
package registration;

import appcore.AppInstance;

public abstract class ClientMetadata {
    public static String senderIdOf(AppInstance app) {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract int serviceVersion();
}
