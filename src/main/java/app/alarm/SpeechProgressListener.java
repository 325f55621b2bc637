/*
 * Passes the end of an utterance, whether done or failed, to the Handler held in tts by posting a
 * PlayerResetTask. This makes the SoundPlayer stop on that handler's thread instead of the speech
 * engine's callback thread. onStart does nothing.
 */
package app.alarm;

import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {
    public final Handler tts;
    public final SoundPlayer handler;
    public final TextToSpeech owner;

    public SpeechProgressListener(Handler handler, SoundPlayer soundPlayer, TextToSpeech textToSpeech) {
        this.tts = handler;
        this.handler = soundPlayer;
        this.owner = textToSpeech;
    }

    @Override
    public void onStart(String s) {
    }

    @Override
    public void onDone(String s) {
        PlayerResetTask task = new PlayerResetTask(this.handler, this.owner, 0);
        tts.post(task);
    }

    @Override
    public void onError(String s) {
        PlayerResetTask task = new PlayerResetTask(this.handler, this.owner, 1);
        tts.post(task);
    }
}
