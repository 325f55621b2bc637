// Stand-in for Firebase's installation-id service: only the id request SoundPlayer.fetchToken makes.
package installs;

import app.completion.PendingTask;

public interface InstallIdService {
    PendingTask requestId();
}
