/*
 * Plays downloaded speech clips from app storage with MediaPlayer. playSound and playCachedSound
 * look up a translation for the selected locale, build a file path under the per-locale or default
 * audio folder, and hand it to playFile. playFile releases the previous player and creates a new
 * one. The mediaPlayer field is the shared state, and the completion listener set by
 * AudioController is notified once and then cleared.
 */
package com.teldalor.android.audio;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.ModelLists;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.SoundCacheHelper;

import java.io.File;

@SuppressLint("NewApi")
public class SoundPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer mediaPlayer;
    private PlaybackCallback listener;

    /**
     * Any current player is stopped and released before a new one is made, so only one MediaPlayer
     * is held at a time. MediaPlayer.create returns null when creation fails; that case is logged
     * and leaves mediaPlayer null, so isPlaying reports false.
     */
    private void playFile(String filePath) {
        if (isPlaying()) {
            stop();
        }
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;

        File audioFile = new File(filePath);
        // The earlier player has been stopped and released at this point and is then replaced by a
        // new instance.
        if (!audioFile.exists()) return;
        mediaPlayer = MediaPlayer.create(Jiny.getContext(), Uri.fromFile(audioFile));
        // Speech content tagged for the music stream, so the clip follows media volume.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        if (mediaPlayer == null) {
            JinyLogger.logError("MediaPlayer cannot be null, might be corrupted sound: " + filePath);
            return;
        }
        mediaPlayer.setAudioAttributes(audioAttributes);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Returns the version of the translation found for the selected locale and audio name, or null
     * when there is none.
     */
    @Nullable
    public static Integer getSoundId(String audioName) {
        Translation dbPage = ModelLists.findModel(Jiny.getPreferences().getSelectedLocale(), audioName);
        if (dbPage == null) return null;
        return dbPage.getVersion();
    }

    /**
     * Builds filesDir/audio/default/<locale>, creating it if needed. mkdirs also returns false
     * when the folder already exists, so isDirectory tells that case apart from a real failure,
     * which yields null.
     */
    @Nullable
    public static String getDefaultAudioDir(String locale) {
        File filesDir = Jiny.getApplication().getFilesDir();
        if (filesDir == null) return null;
        File audioFolder = new File(filesDir.getAbsolutePath(), "/audio/default/" + locale);
        if (!audioFolder.mkdirs() && !audioFolder.isDirectory()) {
            return null;
        }
        return audioFolder.getAbsolutePath();
    }

    /**
     * Same as getDefaultAudioDir, but under filesDir/audio/<locale>.
     */
    @Nullable
    public static String getAudioDir(String locale) {
        File filesDir = Jiny.getApplication().getFilesDir();
        if (filesDir == null) return null;
        File audioFolder = new File(filesDir.getAbsolutePath(), "/audio/" + locale);
        if (!audioFolder.mkdirs() && !audioFolder.isDirectory()) {
            return null;
        }
        return audioFolder.getAbsolutePath();
    }

    void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    /**
     * The listener is notified once per set; AudioController re-attaches itself before each play
     * request.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onFinished();
            listener = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * Stops and resets only a player that is playing; a created but idle one is left as is.
     * IllegalStateException from a player in the wrong state is logged, not thrown.
     */
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (IllegalStateException ignored) {
            JinyLogger.logError("IllegalStateException for sound stop");
        }
    }

    public boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * Looks the translation up through the session and reads from the default audio folder;
     * nothing plays when the translation is missing.
     */
    public void playCachedSound(String pageName) {
        GuideState session = Jiny.getPreferences();
        String locale = session.getSelectedLocale();
        Translation page = session.getTranslation(locale, pageName);
        if (page == null) return;

        String baseDir = getDefaultAudioDir(locale);
        String fileName = SoundCacheHelper.getSoundFileName(page);
        String filePath = baseDir + "/" + fileName;
        playFile(filePath);
    }

    /**
     * Looks the translation up through ModelLists and reads from the per-locale folder, where
     * playCachedSound uses the default folder.
     */
    public void playSound(String audioName) {
        String locale = Jiny.getPreferences().getSelectedLocale();
        Translation dbPage = ModelLists.findModel(locale, audioName);
        if (dbPage == null) return;

        String baseDir = getAudioDir(locale);
        String fileName = SoundCacheHelper.getSoundFileName(dbPage);
        String filePath = baseDir + "/" + fileName;
        playFile(filePath);
    }
}
