/*
 * Finishes starting a spoken alarm once the text-to-speech engine reports its init status. It goes
 * on only if the engine in attempted is still the one SoundPlayer holds in settings, so a late
 * callback for a replaced or stopped engine is ignored. On success it picks a locale from the code
 * in language, applies the player's audio attributes, attaches a SpeechProgressListener and
 * speaks text at the given volume.
 */
package app.alarm;

import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import kotlin.jvm.internal.Ref;

public final class SpeechInitListener implements TextToSpeech.OnInitListener {
    public final Ref.ObjectRef attempted;
    public final SoundPlayer ttsHolder;
    public final String language;
    public final String text;
    public final Handler handler;
    public final float volume;

    public SpeechInitListener(Ref.ObjectRef attempted, SoundPlayer ttsHolder, String language, String text, Handler handler, float volume) {
        this.attempted = attempted;
        this.ttsHolder = ttsHolder;
        this.language = language;
        this.text = text;
        this.handler = handler;
        this.volume = volume;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        TextToSpeech tts = (TextToSpeech) this.attempted.element;
        if (tts == null) {
            return;
        }
        TextToSpeech current = (TextToSpeech) this.ttsHolder.settings;
        if (current != tts) {
            return;
        }
        // Status 0 is TextToSpeech.SUCCESS; any other status stops the player, which shuts the
        // engine down and runs its pending callback.
        if (status != TextToSpeech.SUCCESS) {
            this.ttsHolder.stop();
            return;
        }
        String language = this.language;
        Locale loc;
        // The hash is matched first and then the exact code; anything other than de, en, es or uk
        // falls back to Russian, so "en" gives Locale.US while "fr" gives ru-RU.
        switch (language.hashCode()) {
            case 3201:
                if (language.equals("de")) {
                    loc = Locale.GERMANY;
                } else {
                    loc = new Locale("ru", "RU");
                }
                break;
            case 3241:
                if (language.equals("en")) {
                    loc = Locale.US;
                } else {
                    loc = new Locale("ru", "RU");
                }
                break;
            case 3246:
                if (language.equals("es")) {
                    loc = new Locale("es", "ES");
                } else {
                    loc = new Locale("ru", "RU");
                }
                break;
            case 3734:
                if (language.equals("uk")) {
                    loc = new Locale("uk", "UA");
                } else {
                    loc = new Locale("ru", "RU");
                }
                break;
            default:
                loc = new Locale("ru", "RU");
                break;
        }
        tts.setLanguage(loc);
        tts.setAudioAttributes((AudioAttributes) this.ttsHolder.audioAttributes);
        tts.setOnUtteranceProgressListener(new SpeechProgressListener(this.handler, this.ttsHolder, tts));
        Bundle params = new Bundle();
        params.putFloat("volume", this.volume);
        // Queue mode 0 flushes anything already queued; "alarm" is the utterance id that the
        // progress callbacks receive, and the volume value lies between 0 and 1.
        tts.speak(this.text, TextToSpeech.QUEUE_FLUSH, params, "alarm");
    }
}
