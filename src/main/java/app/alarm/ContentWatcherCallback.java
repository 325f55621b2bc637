/*
 * Forwards media session callbacks to a ContentWatcher. Each metadata change goes to
 * reportMediaMetadata, and when the session is destroyed the watcher's mediaController is set to
 * null.
 */
package app.alarm;

import android.media.MediaMetadata;
import android.media.session.MediaController;

import press.newpoint.jarvis.jarvis_app.ContentWatcher;

public final class ContentWatcherCallback extends MediaController.Callback {
    public final ContentWatcher watcher;

    public ContentWatcherCallback(ContentWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        this.watcher.reportMediaMetadata(metadata);
    }

    @Override
    public final void onSessionDestroyed() {
        this.watcher.mediaController = null;
    }
}
