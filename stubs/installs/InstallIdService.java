// Stand-in for Firebase's installation-id service: the id request SoundPlayer.fetchToken makes and the id deletion
// BackgroundTask mode 5 starts.
package installs;

import app.completion.PendingTask;

public abstract class InstallIdService implements InstallIdProvider {
    public abstract PendingTask requestId();

    public abstract PendingTask deleteId();
}
