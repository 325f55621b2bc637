/*
 * Stops the owning SoundPlayer when its MediaPlayer finishes, which releases the player and runs
 * the pending callback. Completions from a player that has already been replaced are ignored.
 */
package app.alarm;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SoundPlayer owner;
    public final MediaPlayer player;

    public PlayerCompletionListener(SoundPlayer soundPlayer, MediaPlayer mediaPlayer) {
        this.owner = soundPlayer;
        this.player = mediaPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer media) {
        MediaPlayer current = (MediaPlayer) this.owner.player;
        if (current != this.player) return;
        owner.stop();
    }
}
