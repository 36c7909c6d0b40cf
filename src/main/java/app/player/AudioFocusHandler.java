/*
 * Turns each focus change the system reports into a pause or a resume on the service, reading
 * pref_audio_focus_pause anew on every call so a changed setting takes effect at once. A transient
 * loss pauses with the call-pause flag set, and a gain resumes only while that flag, read under
 * PlayerService.LOCK, is still set.
 */
package app.player;

import android.media.AudioManager;
import android.os.Build;

import com.selvavex.PlayerService;

/**
 * Audio focus listener of the service. With pref_audio_focus_pause a loss of focus pauses
 * playback, and the end of a transient loss resumes it: always from API 26, where the option to
 * choose is hidden, and before that only with pref_audio_focus_play.
 */
public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
	public final PlayerService service;

	public AudioFocusHandler(PlayerService service) {
		this.service = service;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		try {
			boolean pauseOnLoss = service.prefs.getBoolean("pref_audio_focus_pause", false);
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// A permanent loss ends this request; the next play asks for focus again.
				service.abandonAudioFocus();
				// With the option off nothing pauses on a permanent loss, but focus is still given
				// up above.
				if (pauseOnLoss)
					service.player.pausePlayback(false, false, false, false);
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// The call-pause flag (callPaused) marks the pause as one to resume from; the
				// phone-state receiver stands aside while focus handles pausing.
				if (pauseOnLoss)
					service.player.pausePlayback(false, false, true, false);
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				boolean pausedByLoss;
				synchronized (PlayerService.LOCK) {
					pausedByLoss = service.callPaused;
				}
				if (pausedByLoss && pauseOnLoss
					&& (Build.VERSION.SDK_INT >= 26 || service.prefs.getBoolean("pref_audio_focus_play", false)))
					service.play();
			}
		}
		catch (Throwable err) {
			// Any failure is only logged, so an error here never propagates out of the framework's
			// callback.
			ErrorLog.log(err);
		}
	}
}
