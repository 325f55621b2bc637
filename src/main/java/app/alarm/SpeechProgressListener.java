/*
 * Passes the end of an utterance, whether done or failed, to the Handler held in handler by posting a
 * PlayerResetTask. This makes the SoundPlayer stop on that handler's thread instead of the speech
 * engine's callback thread. onStart does nothing.
 */
package app.alarm;

import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {
    public final Handler handler;
    public final SoundPlayer owner;
    public final TextToSpeech tts;

    public SpeechProgressListener(Handler handler, SoundPlayer soundPlayer, TextToSpeech textToSpeech) {
        this.handler = handler;
        this.owner = soundPlayer;
        this.tts = textToSpeech;
    }

    @Override
    public void onStart(String s) {
    }

    @Override
    public void onDone(String s) {
        PlayerResetTask task = new PlayerResetTask(this.owner, this.tts, 0);
        handler.post(task);
    }

    @Override
    public void onError(String s) {
        PlayerResetTask task = new PlayerResetTask(this.owner, this.tts, 1);
        handler.post(task);
    }
}
