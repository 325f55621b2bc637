/*
 * Pairs an audio manager with a device watcher so that closing it, for example at the end of a
 * try-with-resources block, unregisters that watcher from that manager.
 */
package app.audio;

import android.media.AudioManager;

/// Unregisters [#callback] from [#audioManager] when closed.
public final class AudioCallbackRegistration implements AutoCloseable {
    public AudioCallbackRegistration(final AudioManager audioManager, final AudioDeviceWatcher callback) {
        this.audioManager = audioManager;
        this.callback = callback;
    }

    public final AudioManager audioManager;

    public final AudioDeviceWatcher callback;

    @Override
    public final void close() {
        this.audioManager.unregisterAudioDeviceCallback(this.callback);
    }
}
