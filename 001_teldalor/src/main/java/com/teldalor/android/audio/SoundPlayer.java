/*
 * Plays named sounds through SoundPlayer2 while holding transient, duckable audio focus, and
 * passes the end of playback to an optional SoundCallback. playPrimary and playSecondary skip
 * playback when any of three FlowConfigManager flags is set, and ignore a repeat of the last name
 * while audio plays. Otherwise they remember the name and hand it to playSound, which requests
 * focus and may raise the volume first. Completion abandons focus and fires the stored callback
 * once.
 */
package com.teldalor.android.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.teldalor.android.SdkLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.data.FlowConfigManager;

public class SoundPlayer implements AudioManager.OnAudioFocusChangeListener, SoundCallback {

    private SoundPlayer2 soundPlayer;

    /**
     * Last names accepted by playPrimary and playSecondary; the repeat checks compare against them
     * and playByType replays them.
     */
    private String primarySound;
    private String secondarySound;
    private AudioManager audioManager;
    private SoundCallback callback;

    public SoundPlayer() {
        soundPlayer = new SoundPlayer2();
        Context context = SdkCore.getInstance().getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void resetSoundListener() {
        soundPlayer.setListener(this);
    }

    public void setCallback(SoundCallback callback) {
        this.callback = callback;
    }

    private boolean shouldSkipPlayback() {
        return FlowConfigManager.getInstance().isVisible() || FlowConfigManager.getInstance().isStealthMode() || FlowConfigManager.debugEnabled;
    }

    public void playPrimary(String sound) {
        // Reattached on every request, even one then skipped, because SoundPlayer2.onCompletion
        // drops its listener after one notification.
        resetSoundListener();

        if (shouldSkipPlayback()) return;

        // isSoundPlaying does not say which sound is playing, so only the same name while anything
        // plays is ignored; a different name, or the same name after playback ends, starts again.
        if (isSoundPlaying() && primarySound != null && primarySound.equals(sound)) {
            return;
        }

        primarySound = sound;
        playSound(2, sound);
    }

    public void playSecondary(String sound) {
        resetSoundListener();

        if (shouldSkipPlayback()) return;

        if (isSoundPlaying() && secondarySound != null && secondarySound.equals(sound)) {
            return;
        }

        secondarySound = sound;
        playSound(1, sound);
    }

    // type 1 plays from the default audio set, any other type from the downloaded audio set
    private void playSound(int soundType, String sound) {
        requestFocus();
        restoreVolume();
        if (soundType == 1) {
            soundPlayer.playPrimarySound(sound);
        } else {
            soundPlayer.playSecondarySound(sound);
        }
    }

    /**
     * Replays a remembered name without the skip check, the repeat check or reattaching the
     * listener; values other than 1 and 2 do nothing, and a name never set is passed on as null.
     */
    public void playByType(int soundType) {
        switch (soundType) {
            case 1:
                playSound(soundType, secondarySound);
                return;
            case 2:
                playSound(soundType, primarySound);
        }
    }

    private void restoreVolume() {
        double currentVolume = DisplayUtils.getVolumePercent();
        // At most once per setting of clickTrackingEnabled: at 30 percent the volume becomes
        // maxThresholdVolume and the flag is cleared; at 41 percent nothing changes and the flag
        // stays set.
        if (FlowConfigManager.clickTrackingEnabled && currentVolume <= 40.0) {
            DisplayUtils.setVolumePercent(FlowConfigManager.maxThresholdVolume);
            FlowConfigManager.clickTrackingEnabled = false;
        }
    }

    private void requestFocus() {
        if (null == audioManager) {
            return;
        }

        int result;

        // API 26 and later need an AudioFocusRequest; accepting delayed gain means the result can
        // also be AUDIOFOCUS_REQUEST_DELAYED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this, new Handler())
                    .build();

            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        // The result is only logged; playback starts whether focus was granted, denied or delayed.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            SdkLogger.debug("sdk addAudioFocus() AUDIO_FOCUS_REQUEST_GRANTED");
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            SdkLogger.debug("sdk addAudioFocus() AUDIO_FOCUS_REQUEST_FAILED");
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            SdkLogger.debug("sdk addAudioFocus() AUDIO_FOCUS_REQUEST_DELAYED");
        }
    }

    public boolean isSoundPlaying() {
        return soundPlayer != null && soundPlayer.isPlaying();
    }

    public void stopSound() {
        // Focus is released but the callback is not notified, since SoundPlayer2.stopPlayback does
        // not call its listener.
        abandonFocus();
        if (soundPlayer != null) {
            soundPlayer.stopPlayback();
        }
    }

    @Override
    public void onPlaybackComplete() {
        abandonFocus();
        if (callback != null) {
            callback.onPlaybackComplete();
            // Cleared after one notification, so setCallback must be called again for each
            // playback whose end should be reported.
            callback = null;
        }
    }

    private void abandonFocus() {
        if (null == audioManager) {
            return;
        }
        audioManager.abandonAudioFocus(this);
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; playback is not paused, ducked or stopped here.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                SdkLogger.debug("sdk onAudioFocusChange() : AUDIO_FOCUS_LOSS");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                SdkLogger.debug("sdk onAudioFocusChange() : AUDIO_FOCUS_LOSS_TRANSIENT");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                SdkLogger.debug("sdk onAudioFocusChange() : AUDIO_FOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                SdkLogger.debug("sdk onAudioFocusChange() : AUDIO_FOCUS_GAIN");
                break;
        }
    }

}
