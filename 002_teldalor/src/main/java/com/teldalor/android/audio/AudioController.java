/*
 * Routes play requests to one of two players, a streaming-capable MusicPlayer and a file-based
 * SoundPlayer, and stops whichever one is playing before starting the other. playSound and
 * playMusic first re-attach this object as both players' completion listener. They then drop
 * requests while a tooltip, stealth mode or a hidden icon blocks audio, skip a repeat of a locator
 * already playing, and call playAudio. playAudio requests transient ducking focus, may raise a low
 * device volume, then picks the player through canPlayStream. Completion comes back through
 * onFinished, which releases focus and fires the caller's one-shot listener.
 */
package com.teldalor.android.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.AppUtils;

public class AudioController implements PlaybackCallback, AudioManager.OnAudioFocusChangeListener {
	
	private SoundPlayer soundPlayer;
	/**
	 * Last locator passed to playSound; used to skip a repeat while audio plays and replayed by
	 * resumeAudio(2).
	 */
	private String currentSound;
	private PlaybackCallback listener;

	/**
	 * Last locator passed to playMusic; used the same way for repeats and replayed by
	 * resumeAudio(1).
	 */
	private String currentMusic;
	private MusicPlayer musicPlayer;

	private AudioManager audioManager;

	/**
	 * Runs from SingletonHolder; Jiny.getContext() must already return a context at the first
	 * getInstance call, since the system audio service is fetched here.
	 */
	private AudioController() {
		soundPlayer = new SoundPlayer();
		musicPlayer = new MusicPlayer();
		audioManager = (AudioManager) Jiny.
				getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The JVM initializes the holder class on the first call, so the constructor runs once and
	 * only when first needed.
	 */
	public static AudioController getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Called at the start of every play request because SoundPlayer clears its listener after one
	 * completion callback, so it has to be set again before the next playback can report back.
	 */
	private void attachListeners() {
		soundPlayer.setListener(this);
		musicPlayer.setListener(this);
	}

	private boolean isBlocked() {
		return Jiny.getPreferences().isTooltipShowing() || Jiny.getPreferences().isStealthMode() ||
				GuideState.iconHidden;
	}

	/**
	 * playMusic passes type 1 and playSound passes type 2. When streaming is possible, type 1 goes
	 * to musicPlayer.play and any other type to playCached. Otherwise type 1 goes to
	 * soundPlayer.playCachedSound and any other type to playSound. The other player is stopped
	 * first when it is playing, so the two do not overlap.
	 */
	private void playAudio(int audioType, String locator) {
		requestAudioFocus();
		restoreVolume();

		if (canPlayStream(audioType, locator)) {
			boolean isSoundPlaying = soundPlayer != null && soundPlayer.isPlaying();
			if (isSoundPlaying) soundPlayer.stop();
			if (audioType == 1) {
				musicPlayer.play(locator);
			} else {
				musicPlayer.playCached(locator);
			}
		} else {
			boolean isMusicPlaying = musicPlayer != null && musicPlayer.isPlaying();
			if (isMusicPlaying) musicPlayer.stop();
			if (audioType == 1) {
				soundPlayer.playCachedSound(locator);
			} else {
				soundPlayer.playSound(locator);
			}
		}
	}

	private void restoreVolume() {
		double volume = AppUtils.getVolumePercent();
		// Only a volume at 40 or below is raised to maxThresholdVolume, and the flag is cleared
		// so this happens once.
		if (GuideState.defaultActive && volume <= 40.0) {
			AppUtils.setVolumePercent(GuideState.maxThresholdVolume);
			GuideState.defaultActive = false;
		}
	}

	/**
	 * Asks for AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK so other apps may keep playing at lower volume;
	 * the result is only logged, and playback goes ahead even on AUDIOFOCUS_REQUEST_FAILED.
	 */
	private void requestAudioFocus() {
		if (audioManager == null) return;
		// Focus is requested only when the audio_ducking feature is on.
		if (!GuideState.audioDucking) {
			return;
		}
		int result;
		// API 26 and above need an AudioFocusRequest; delayed gain is accepted, and new Handler()
		// binds the change callback to the calling thread's Looper, so this must run on a thread
		// that has one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(attributes)
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(this, new Handler())
					.build();
			result = audioManager.requestAudioFocus(focusRequest);
		} else {
			// Older releases use the stream-based overload with the same gain type.
			result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			JinyLogger.logDebug("jiny addAudioFocus() AUDIO_FOCUS_REQUEST_GRANTED");
		} else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			JinyLogger.logDebug("jiny addAudioFocus() AUDIO_FOCUS_REQUEST_FAILED");
		} else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
			JinyLogger.logDebug("jiny addAudioFocus() AUDIO_FOCUS_REQUEST_DELAYED");
		}
	}

	/**
	 * TTS is enabled and the music player is active for the current locale
	 */
	private boolean isFocusAllowed() {
		String locale = Jiny.getPreferences().getSelectedLocale();
		return Jiny.getPreferences().isTtsEnabled() && musicPlayer != null &&
				musicPlayer.isActiveFor(locale);
	}

	/**
	 * Streaming needs every check to pass: focus allowed, a non-empty locator and
	 * musicPlayer.canPlay for that type. A null or empty locator therefore falls through to the
	 * SoundPlayer branch in playAudio.
	 */
	private boolean canPlayStream(int audioType, String streamLocator) {
		return isFocusAllowed() && (streamLocator != null && !streamLocator.isEmpty()) &&
				musicPlayer != null && musicPlayer.canPlay(audioType, streamLocator);
	}

	private void abandonAudioFocus() {
		if (audioManager != null && GuideState.audioDucking) {
			audioManager.abandonAudioFocus(this);
		}
	}

	public void setListener(PlaybackCallback listener) {
		this.listener = listener;
	}

	public void playSound(String locator) {
		attachListeners();
		if (isBlocked()) return;
		// A repeat is skipped only while something plays. isAnyPlaying checks only the player that
		// isFocusAllowed selects, so a locator still sounding on the other player is started
		// again.
		if (isAnyPlaying() && currentSound != null && currentSound.equals(locator)) {
			return;
		}
		currentSound = locator;
		playAudio(2, locator);
	}

	public void playMusic(String locator) {
		attachListeners();
		if (isBlocked()) return;
		if (isAnyPlaying() && currentMusic != null && currentMusic.equals(locator)) {
			return;
		}
		currentMusic = locator;
		playAudio(1, locator);
	}

	/**
	 * Replays the last locator of the given type through playAudio, without the block and repeat
	 * checks of playSound and playMusic; types other than 1 and 2 do nothing.
	 */
	public void resumeAudio(int audioType) {
		if (audioType == 1) {
			playAudio(audioType, currentMusic);
		} else if (audioType == 2) {
			playAudio(audioType, currentSound);
		}
	}

	/**
	 * Checks one player, not both: with TTS on and the music player active for the selected locale
	 * it asks musicPlayer, otherwise soundPlayer.
	 */
	public boolean isAnyPlaying() {
		if (isFocusAllowed()) {
			return musicPlayer != null && musicPlayer.isPlaying();
		} else {
			return soundPlayer != null && soundPlayer.isPlaying();
		}
	}

	public void stopAll() {
		// When neither player is playing, this returns before focus is abandoned.
		if (!(musicPlayer != null && musicPlayer.isPlaying()) &&
				!(soundPlayer != null && soundPlayer.isPlaying())) return;
		abandonAudioFocus();
		if (musicPlayer != null) musicPlayer.stop();
		if (soundPlayer != null) soundPlayer.stop();
	}

	public boolean isMusicPlaying(String locale) {
		return musicPlayer != null && musicPlayer.isActiveFor(locale);
	}

	/**
	 * Uses type 2, the type playSound passes, so the answer matches the streaming choice playAudio
	 * would make for a playSound request.
	 */
	public boolean isSoundAllowed(String audioLocator) {
		return canPlayStream(2, audioLocator);
	}

	/**
	 * Either player calls this on completion; the caller's listener fires once and is cleared, so
	 * setListener must be called again for the next notification.
	 */
	@Override
	public void onFinished() {
		abandonAudioFocus();
		if (listener != null) {
			listener.onFinished();
			listener = null;
		}
	}

	public AudioManager getAudioManager() {
		return audioManager;
	}

	/**
	 * Focus changes are only logged; neither player is paused or ducked here.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				JinyLogger.logDebug("jiny onAudioFocusChange() : AUDIO_FOCUS_GAIN");
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				JinyLogger.logDebug("jiny onAudioFocusChange() : AUDIO_FOCUS_LOSS");
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				JinyLogger.logDebug("jiny onAudioFocusChange() : AUDIO_FOCUS_LOSS_TRANSIENT");
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				JinyLogger.logDebug("jiny onAudioFocusChange() : AUDIO_FOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
		}
	}

	private static class SingletonHolder {
		private static final AudioController instance = new AudioController();
	}
}
