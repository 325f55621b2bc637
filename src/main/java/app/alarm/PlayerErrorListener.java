/*
 * Stops the owning SoundPlayer on a MediaPlayer error, but only if that player is still the
 * current one. Returning true marks every error as handled, so the completion listener is not also
 * called.
 */
package app.alarm;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final SoundPlayer owner;
    public final MediaPlayer player;

    public PlayerErrorListener(SoundPlayer soundPlayer, MediaPlayer mediaPlayer) {
        this.owner = soundPlayer;
        this.player = mediaPlayer;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        MediaPlayer current = (MediaPlayer) this.owner.player;
        if (current != this.player) return true;
        owner.stop();
        return true;
    }
}
