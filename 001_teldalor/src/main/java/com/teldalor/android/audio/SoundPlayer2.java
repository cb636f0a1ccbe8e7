/*
 * Resolves a sound key for the selected language to a file under the app's internal files
 * directory and plays it with one MediaPlayer at a time. playPrimarySound looks the key up in
 * FlowConfigManager's texts and reads from audio/default/<language>. playSecondarySound looks in
 * SoundConfigs, then in bank sounds, and reads from audio/<language>. playFile replaces the
 * previous player, and the listener is told once when playback completes.
 */
package com.teldalor.android.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.teldalor.android.SdkLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.ConfigTracker;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.SoundConfigs;
import com.teldalor.android.data.models.sounds.LocalizedResource;

import java.io.File;

@SuppressLint("NewApi")
public class SoundPlayer2 implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;
    /**
     * Notified by onCompletion and then cleared, so the owner must set it again before each play.
     */
    private SoundCallback listener;

    void setListener(SoundCallback soundCallback) {
        listener = soundCallback;
    }

    private void playFile(String path) {

        // A sound in progress is stopped first, so every new request cuts off the current one.
        if (isPlaying()) {
            stopPlayback();
        }

        File file = new File(path);
        // A missing file plays nothing and never reaches the listener; the existing player is
        // kept.
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            Context context = SdkCore.getInstance().getContext();
            // The old player is released before a new one is created, so only one holds media
            // resources.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(context, uri);
            AudioAttributes audioAttributes = new AudioAttributes
                    .Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)  //very important line--do not skip
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // MediaPlayer.create returns null when the file cannot be opened or prepared, for
            // example a corrupt file.
            if (mediaPlayer == null) {
                SdkLogger.error("MediaPlayer cannot be null, might be corrupted sound: " + path);
                return;
            }
            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onPlaybackComplete();
            listener = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    public void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            // stop and reset run only while playing; a player that is not playing is left as is
            // until the next playFile releases it.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (IllegalStateException ex) {
            SdkLogger.error("IllegalStateException for sound stop");
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void playPrimarySound(String soundKey) {

        FlowConfigManager manager = FlowConfigManager.getInstance();
        String language = manager.getSelectedLanguage();
        LocalizedResource sound = manager.findText(language, soundKey);

        // An unknown key plays nothing.
        if (sound == null) {
            return;
        }

        String path = getPrimaryAudioDir(language);
        String file = ConfigTracker.getSoundFileName(sound);
        playFile(path + "/" + file);
    }

    public void playSecondarySound(String soundKey) {

        String language = FlowConfigManager.getInstance().getSelectedLanguage();
        LocalizedResource sound = SoundConfigs.findSound(language, soundKey);

        // Bank sounds are consulted only when SoundConfigs lacks the key and the bank is ready.
        if (sound == null && FlowConfigManager.isBankReady()) {
            sound = SoundConfigs.findBankSound(language, soundKey);
        }

        if (sound == null) {
            return;
        }

        String path = getSecondaryAudioDir(language);
        String file = ConfigTracker.getSoundFileName(sound);
        playFile(path + "/" + file);
    }

    @Nullable
    public static String getPrimaryAudioDir(String language) {

        File internalDir = SdkCore.getInstance().getApplication().getFilesDir();
        if (internalDir == null) {
            return null;
        }
        File resDir = new File(internalDir.getAbsolutePath(), "/audio/default/" + language);

        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a failure; for language en the result is <files dir>/audio/default/en.
        if (!resDir.mkdirs() && !resDir.isDirectory()) {
            return null;
        }
        return resDir.getAbsolutePath();
    }

    @Nullable
    public static String getSecondaryAudioDir(String language) {

        File internalDir = SdkCore.getInstance().getApplication().getFilesDir();
        if (internalDir == null) {
            return null;
        }
        File resDir = new File(internalDir.getAbsolutePath(), "/audio/" + language);

        if (!resDir.mkdirs() && !resDir.isDirectory()) {
            return null;
        }
        return resDir.getAbsolutePath();
    }
}
