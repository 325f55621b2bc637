/*
 * Stops a SoundPlayer once speech ends, but only if the given engine is still the one it holds in
 * settings. Both modes run the same check and stop; mode 0 is posted on completion and mode 1 on
 * error.
 */
package app.alarm;

import android.speech.tts.TextToSpeech;

public final class PlayerResetTask implements Runnable {
    public final int mode;
    public final SoundPlayer owner;
    public final TextToSpeech tts;

    public PlayerResetTask(SoundPlayer soundPlayer, TextToSpeech textToSpeech, int mode) {
        this.mode = mode;
        this.owner = soundPlayer;
        this.tts = textToSpeech;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                TextToSpeech current = (TextToSpeech) this.owner.settings;
                if (current != tts) return;
                owner.stop();
                return;
            default:
                TextToSpeech current2 = (TextToSpeech) this.owner.settings;
                if (current2 != tts) return;
                owner.stop();
                return;
        }
    }
}
