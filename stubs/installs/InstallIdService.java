// Stand-in for Firebase's installation-id service: only the id request SoundPlayer.fetchToken makes.
package installs;

import async.Promise;

public interface InstallIdService {
    Promise requestId();
}
