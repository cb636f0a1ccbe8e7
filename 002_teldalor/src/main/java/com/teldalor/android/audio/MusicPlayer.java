package com.teldalor.android.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.ModelLists;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.guide.GuideState;

import java.util.Locale;

/**
 * Speaks the text of a sound through one TextToSpeech engine, for sounds that carry text. Type 1
 * sounds are looked up among the default sounds and type 2 among the cached context sounds, the
 * same sets SoundPlayer plays files for. The engine language comes from the tts_options of the
 * config: the option of the selected locale, with the configured voice as its region.
 */
public class MusicPlayer implements TextToSpeech.OnInitListener {

    private final TextToSpeech textToSpeech;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile String currentUtteranceId;
    private int utteranceCount;
    private PlaybackCallback listener;

    /**
     * The engine binds to the system text-to-speech service. Nothing is spoken until onInit
     * reports success, so isActiveFor stays false until then.
     */
    MusicPlayer() {
        textToSpeech = new TextToSpeech(Jiny.getContext(), this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            JinyLogger.logError("TextToSpeech could not be initialised, status: " + status);
            return;
        }
        // Same attributes as SoundPlayer, so the media volume governs speech as it does files.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        textToSpeech.setAudioAttributes(audioAttributes);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceListener());
        ready = true;
    }

    /**
     * getTtsOption gives null until a voice is configured, so a locale without both parts has no
     * speech locale.
     */
    private Locale getSpeechLocale(String locale) {
        GuideState state = Jiny.getPreferences();
        String language = state.getTtsOption(locale);
        if (language == null || language.isEmpty()) return null;
        return new Locale(language, state.getTtsVoice());
    }

    /**
     * Type 1 reads the default sounds and type 2 the cached context sounds. Other types find
     * nothing.
     */
    private Translation findSound(int type, String locator) {
        if (locator == null) return null;
        GuideState state = Jiny.getPreferences();
        String locale = state.getSelectedLocale();
        if (type == 1) {
            return state.getTranslation(locale, locator);
        } else if (type == 2) {
            return ModelLists.findModel(locale, locator);
        }
        return null;
    }

    /**
     * A new text flushes the one being spoken, so only one plays at a time. A sound without text,
     * or a locale the engine cannot speak, plays nothing and never calls the listener.
     */
    private void speak(Translation sound) {
        if (!ready || sound == null || sound.getText() == null || sound.getText().isEmpty()) return;

        Locale speechLocale = getSpeechLocale(Jiny.getPreferences().getSelectedLocale());
        if (speechLocale == null) return;
        int languageResult = textToSpeech.setLanguage(speechLocale);
        if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            JinyLogger.logError("TextToSpeech language not available: " + speechLocale);
            return;
        }

        String utteranceId = "jiny_tts_" + (++utteranceCount);
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        currentUtteranceId = utteranceId;
        int result = textToSpeech.speak(sound.getText(), TextToSpeech.QUEUE_FLUSH, params, utteranceId);
        if (result != TextToSpeech.SUCCESS) {
            currentUtteranceId = null;
            JinyLogger.logError("TextToSpeech could not speak sound: " + sound.getName());
        }
    }

    /**
     * Runs on the main thread. Only the utterance spoken last counts; one flushed by a newer
     * request is ignored.
     */
    private void onUtteranceEnded(String utteranceId) {
        if (utteranceId == null || !utteranceId.equals(currentUtteranceId)) return;
        currentUtteranceId = null;
        if (listener != null) {
            listener.onFinished();
            listener = null;
        }
    }

    void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    public void play(String locator) {
        speak(findSound(1, locator));
    }

    public void playCached(String locator) {
        speak(findSound(2, locator));
    }

    public boolean isPlaying() {
        return currentUtteranceId != null;
    }

    public void stop() {
        if (!isPlaying()) return;
        // The flushed utterance reports onStop, not onDone, so the listener is not called.
        currentUtteranceId = null;
        textToSpeech.stop();
    }

    /**
     * Text-to-speech is enabled in the config, the engine is ready, and it can speak the speech
     * locale configured for this locale.
     */
    public boolean isActiveFor(String locale) {
        if (!ready || !Jiny.getPreferences().isTtsEnabled()) return false;
        Locale speechLocale = getSpeechLocale(locale);
        return speechLocale != null && textToSpeech.isLanguageAvailable(speechLocale) >= TextToSpeech.LANG_AVAILABLE;
    }

    /**
     * The sound of this type is known and has text to speak.
     */
    public boolean canPlay(int type, String locator) {
        Translation sound = findSound(type, locator);
        return sound != null && sound.getText() != null && !sound.getText().isEmpty();
    }

    /**
     * The engine reports on its own threads, so each end is handed to the main thread, where the
     * listener runs.
     */
    private class UtteranceListener extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {
            JinyLogger.logDebug("jiny TextToSpeech onStart() : " + utteranceId);
        }

        @Override
        public void onDone(final String utteranceId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUtteranceEnded(utteranceId);
                }
            });
        }

        /**
         * A failed utterance ends like a finished one, as a MediaPlayer error ends in
         * onCompletion, so a stage waiting for the end still moves on.
         */
        @Override
        public void onError(final String utteranceId) {
            JinyLogger.logError("TextToSpeech error for utterance: " + utteranceId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUtteranceEnded(utteranceId);
                }
            });
        }
    }
}
