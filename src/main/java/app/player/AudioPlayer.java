/*
 * Decodes queued entries on a dedicated thread and streams 16-bit PCM into an
 * android.media.AudioTrack, with equalizer, gain, reverb, pitch, tempo, speed and crossfeed
 * settings pushed into the native decoder. run() loops forever: it waits on stateLock for
 * nextEntry, opens a source for the entry's path, seeks, then writes decoded chunks while queuing
 * a PlaybackMarker whose notification callback reports position and detects the entry's end.
 * Control methods such as playEntry, pausePlayback and stopPlayback run on other threads, change
 * shared state under stateLock and bump generation so an in-flight write loop notices and drops
 * its entry. Preference changes flag effects as pending under effectsLock, and applyEffects sends
 * the pending ones to the decoder between chunks.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.selvavex.InvalidVersionDialog;
import com.selvavex.Native;
import com.selvavex.PlayerService;
import com.selvavex.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import jcifs.smb.SmbException;
import org.jflac.FLACDecoder;
import org.jflac.metadata.Metadata;
import org.jflac.metadata.SeekPoint;
import org.jflac.metadata.SeekTable;

public final class AudioPlayer implements Runnable {
	
	/**
	 * Tracks one entry inside the shared AudioTrack. frame is the next track frame at which the
	 * notification callback should fire, and endFrame, meaningful only when hasEnd is set, is
	 * where the entry stops. pending stays true until playback first reaches the entry. scale is
	 * the speed times tempo factor returned by applyEffects, used to turn played frames into media
	 * time.
	 */
	public static final class PlaybackMarker {
		public int frame;
		public int endFrame;
		public boolean hasEnd;
		public CachedEntry entry;
		public IcyMetadataStream metadataStream;
		public boolean pending;
		public double scale;
		
		public
		PlaybackMarker(int frame, CachedEntry entry, IcyMetadataStream metadataStream, double scale) {
			this.frame = frame;
			this.entry = entry;
			this.metadataStream = metadataStream;
			this.scale = scale;
			// A new marker waits for its first notification; the callback then makes its entry the
			// audible one and clears this flag.
			this.pending = true;
			this.hasEnd = false;
		}
	}
	
	public PlayerService service;
	public Handler handler;
	public SharedPreferences prefs;
	/**
	 * Guards playback state shared by the decoding thread, the control methods, the marker
	 * callback and the re-arm timer. It is also the monitor the decoding thread waits on for a new
	 * entry or for the previous track to finish.
	 */
	public Object stateLock = new Object();
	/**
	 * Per-frame increment and current multiplier of the fade-in ramp in writeAudio; both start at
	 * 1 / fadeFramesLeft.
	 */
	public double fadeStep;
	public double fadeGain;
	/**
	 * Guards effects and the values sent to the decoder; the constructor and onPreferenceChanged
	 * both take it before stateLock.
	 */
	public Object effectsLock = new Object();
	public ReplayGainVolume preAmp ;
	/**
	 * Index order is fixed by the constructor: ten equalizer bands, pre-amp, post-amp, reverb,
	 * PlaybackRate, PlaybackSpeed, SpeedOption, crossfeed. The pref_equalizer_on handler depends
	 * on the first twelve being gain processors.
	 */
	public ChangeTracker[] effects;
	public volatile AudioTrack audioTrack = null;
	/**
	 * Stereo balance in thousandths: negative lowers the left volume, positive the right. For
	 * example, -300 gives left 0.7 and right 1.
	 */
	public int balance;
	/**
	 * playingEntry is the entry currently audible (set by the marker callback), activeEntry the
	 * one being decoded, nextEntry the one the decoding thread takes next.
	 */
	public CachedEntry playingEntry = null;
	/**
	 * Maps each preference key to the effect it configures; several keys share one effect.
	 */
	public HashMap<String, ChangeTracker> effectsByKey;
	public CachedEntry activeEntry = null;
	public CachedEntry nextEntry = null;
	/**
	 * Position in microseconds to resume from, or -1 when none; pausePlayback reports it to the
	 * service.
	 */
	public long seekPosition = -1;
	/**
	 * Scale of the audible entry, copied from its marker; pausePlayback uses it to turn played
	 * frames into media time.
	 */
	public double timeScale;
	public double speed = 1;
	public double tempo = 1;
	/**
	 * Bytes of buffer requested from AudioTrack; bytesPerFrame is 2 for mono and 4 for stereo
	 * 16-bit PCM.
	 */
	public int bufferSize;
	public int bytesPerFrame;
	/**
	 * Bytes handed to the current AudioTrack since it was created; marker frame positions are
	 * derived from it.
	 */
	public long bytesWritten = 0;
	/**
	 * While true, the decoding thread does not pull the next entry from the service queue by
	 * itself; playEntry clears it.
	 */
	public boolean ready = true;
	/**
	 * Bumped by every stop and play request. The decoding thread remembers the value it started an
	 * entry with and abandons its work once they differ.
	 */
	public long generation = 0;
	/**
	 * Thread priority to apply on the decoding thread at its next chunk, then reset to null so it
	 * is applied once.
	 */
	public Integer audioPriority = null;
	public int fadeFramesLeft;
	/**
	 * Decoded bytes past the cut of a section that ends inside a chunk, kept to start the
	 * following section of the same file.
	 */
	public byte[] leftoverBytes = null;
	/**
	 * Path and end offset of a section cut mid-stream. A next entry with the same path, starting
	 * at that offset, reuses the open decoder. While pendingUrl is set, the stream stays open
	 * after the entry ends.
	 */
	public String pendingUrl = null;
	public long pendingLength = -1;
	/**
	 * Makes closeStream act once per opened stream; run() clears it for each new entry.
	 */
	public boolean streamClosed = false;
	public Native nativeDecoder;
	public volatile DataSource streamSource;
	/**
	 * Markers for entries written to the current AudioTrack, in write order; only the head
	 * marker's notification is armed.
	 */
	public LinkedList<PlaybackMarker> markers = new LinkedList<>();
	
	public
	AudioPlayer(final PlayerService service) {
		this.service = service;
		
		handler     = new Handler();
		prefs       = PreferenceManager.getDefaultSharedPreferences(service);
		effectsByKey = new HashMap<>();
		
		// Effects are built from stored preferences, with AudioSettings defaults for the bands.
		// Each band registers its frequency, width and gain keys so onPreferenceChanged can find
		// it.
		synchronized (effectsLock) {
			// One switch disables the bands, pre-amp and post-amp together.
			boolean disabled = !prefs.getBoolean("pref_equalizer_on", true);
			int i;
			
			effects = new ChangeTracker[17];
			
			for (i = 0; i < 10; i++) {
				String freqKey  = AudioSettings.frequencyKey(i);
				String widthKey = AudioSettings.widthKey(i);
				String gainKey  = AudioSettings.gainKey(i);
				
				int frequency =
					prefs.getInt(freqKey, AudioSettings.getInt(freqKey));
				int width =
					prefs.getInt(widthKey, AudioSettings.getInt(widthKey));
				float gain =
					prefs.getFloat(gainKey, AudioSettings.getFloat(gainKey));
				
				effects[i] = new EqualizerBand(frequency, width, gain, disabled);
				effectsByKey.put(freqKey,  effects[i]);
				effectsByKey.put(widthKey, effects[i]);
				effectsByKey.put(gainKey,  effects[i]);
			}
			
			// i is 10 here, right after the band loop.
			effects[i] = preAmp = new ReplayGainVolume(
				prefs.getFloat("pref_preamp_gain", 0f),
				disabled, this.service);
			effectsByKey.put("pref_preamp_gain", effects[i]);
			i++;
			
			effects[i] = new PostAmpEffect(
				prefs.getFloat("pref_postamp_gain", 0f),
				disabled);
			effectsByKey.put("pref_postamp_gain", effects[i]);
			i++;
			
			effects[i] = new ReverbEffect(
				prefs.getBoolean("pref_reverb_on", false),
				prefs.getFloat("pref_reverb_reverberance", 50f),
				prefs.getFloat("pref_reverb_hf_damping", 50f),
				prefs.getFloat("pref_reverb_room_scale", 100f),
				prefs.getFloat("pref_reverb_pre_delay", 0f),
				prefs.getFloat("pref_reverb_wet_gain", 0f));
			effectsByKey.put("pref_reverb_on", effects[i]);
			effectsByKey.put("pref_reverb_reverberance", effects[i]);
			effectsByKey.put("pref_reverb_hf_damping", effects[i]);
			effectsByKey.put("pref_reverb_room_scale", effects[i]);
			effectsByKey.put("pref_reverb_pre_delay", effects[i]);
			effectsByKey.put("pref_reverb_wet_gain", effects[i]);
			i++;
			
			effects[i] = new PlaybackRate(
				prefs.getFloat("pref_pitch", 1f),
				prefs.getBoolean("pref_pitch_quick", true));
			effectsByKey.put("pref_pitch", effects[i]);
			effectsByKey.put("pref_pitch_quick", effects[i]);
			i++;
			
			effects[i] = new PlaybackSpeed(
				prefs.getFloat("pref_tempo", 1f),
				prefs.getBoolean("pref_tempo_quick", true));
			effectsByKey.put("pref_tempo", effects[i]);
			effectsByKey.put("pref_tempo_quick", effects[i]);
			i++;
			
			effects[i] = new SpeedOption(prefs.getFloat("pref_speed", 1f));
			effectsByKey.put("pref_speed", effects[i]);
			i++;
			
			effects[i] = new CrossfeedEffect(prefs.getBoolean("pref_crossfeed", false));
			effectsByKey.put("pref_crossfeed", effects[i]);
			
			synchronized (stateLock) {
				balance = prefs.getInt("pref_balance", 0);
				audioPriority = prefs.getInt("pref_audio_priority", 0);
			}
		}
		
		// When audio is about to become noisy (for example, headphones disconnected) and the
		// preference allows it, playback pauses. keepEntry is false, and pref_headphones_play is
		// passed as pausedByHeadset.
		service.registerReceiver(new BroadcastReceiver() {
			@Override
			public void
			onReceive(Context context, Intent intent) {
				if (prefs.getBoolean("pref_headphones_pause", false)) {
					pausePlayback(false, false, false, prefs.getBoolean("pref_headphones_play", false));
				}
			}
		}, new IntentFilter(
			AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		
		// Once a second, re-sets the head marker's position so a missed notification is raised
		// again; any error is logged and the loop goes on.
		new Thread(new Runnable() {
			public void
			run() {
				while (true) {
					try {
						Thread.sleep(1000);						
						
						/* re-arm the notification marker of the first pending marker */
						synchronized (stateLock) {
							if (!markers.isEmpty()) {
								audioTrack.setNotificationMarkerPosition(markers.getFirst().frame);
							}
						}
					} catch (Throwable error) {
						ErrorLog.log(error);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Ramps the track's stereo volume down from its balance-adjusted level in equal decrements,
	 * sleeping duration milliseconds between steps. It does nothing when pref_fade_out is 0 or no
	 * track exists. With the default 3 it takes 100 steps with 2 ms pauses; with 1 it takes 50
	 * steps with 1 ms pauses.
	 */
	public final void
	fadeOut() {
		int seconds = prefs.getInt("pref_fade_out", 3);
		
		if (seconds == 0) {
			return;
		}
		
		// The track is read once under the lock; the ramp itself runs without holding stateLock.
		AudioTrack audioTrack;
		synchronized (stateLock) {
			if ((audioTrack = this.audioTrack) == null) {
				return;
			}
		}
		
		try {
			int steps = 100, duration = seconds - 1;
			
			if (seconds == 1) {
				steps = 50;
				duration = 1;
			}
			
			float left  = balance < 0 ? 1.0f + balance / 1000f : 1;
			float right = balance > 0 ? 1.0f - balance / 1000f : 1;
			
			float leftStep  = left  / steps;
			float rightStep = right / steps;
			
			for (int i = 0; i < steps; i++) {
				// After the last step both volumes reach zero, apart from float rounding.
				audioTrack.setStereoVolume(left -= leftStep, right -= rightStep);
				
				if (i != steps - 1) {
					Thread.sleep(duration);
				}
			}
		} catch (Throwable error) {
			ErrorLog.log(error);
		}
	}
	
	/**
	 * Rewrites an mms: prefix, in any letter case, to mmsh:; other paths come back unchanged.
	 * activeEntry must be set.
	 */
	public final String
	getStreamUrl() {
		String url = activeEntry.track.getPath();
		
		if (url.length() >= 4 && url.substring(0, 4).equalsIgnoreCase("mms:")) {
			url = "mmsh:" + url.substring(4);
		}
		
		return url;
	}

	/**
	 * Closes the source first, then the native decoder, then clears pendingUrl so no later entry
	 * tries to continue that stream.
	 */
	public final void
	closeStream() {
		try {
			if (!streamClosed) {
				try {
					if (streamSource != null) streamSource.close();
				} catch (Throwable error) {
					ErrorLog.log(error);
				}
				
				nativeDecoder.close();
				
				pendingUrl = null;
				streamClosed = true;
			}
		} catch (Throwable error) {
			ErrorLog.log(error);
		}
	}
	
	public final void
	pausePlayback(boolean keepEntry, boolean fadeOut, boolean pausedByCall, boolean pausedByHeadset) {
		// Without keepEntry, any queued nextEntry is discarded, and ready stops the decoding
		// thread from pulling the next queue item.
		if (!keepEntry) {
			synchronized (stateLock) {
				ready     = true;
				nextEntry = null;
			}
		}
		
		if (fadeOut) {
			fadeOut();
		}
		
		synchronized (stateLock) {
			if (audioTrack == null) {
				return;
			}
			
			// Without an audible tagged entry, the last requested seek position is reported
			// instead.
			long position = seekPosition;
			
			if (playingEntry != null && playingEntry.track.hasTags()) {
				try {
					audioTrack.pause();
				} catch (Throwable error) {
					ErrorLog.log(error);
				}
				
				// Adds played frames since the entry's first frame, converted to microseconds and
				// scaled, to the entry's start. For example, head 132301, count 1, 44100 Hz, scale
				// 1 and timestamp 0 give 3,000,000.
				position = (long)(timeScale * 1e6
					* (audioTrack.getPlaybackHeadPosition() - playingEntry.count)
					/ audioTrack.getSampleRate() + playingEntry.timestamp);
			}
			
			// stopThread true skips onTrackFinished, so the entry stays queued. stopPlayback
			// resets seekPosition to -1, which is why the position is restored afterwards.
			stopPlayback(false, true);
			
			seekPosition = position;
			service.onPaused(position, pausedByHeadset, pausedByCall);
		}
	}
	
	/**
	 * Stops current playback, with fade-out and removal of the active entry from the queue, then
	 * hands entry to the waiting decoding thread. position becomes both its start timestamp and
	 * the reported seek position.
	 */
	public final void
	playEntry(final CachedEntry entry, long position) {
		synchronized (stateLock) {
			generation++;
			stopPlayback(true, false);
			
			// Set only after stopPlayback, which clears nextEntry.
			nextEntry = entry;
			nextEntry.timestamp = position;
			seekPosition = position;
			ready = false;
			
			stateLock.notifyAll();
		}
	}
	
	/**
	 * Removes the entry being decoded from the service queue; it is a no-op when there is none.
	 */
	public final void
	onTrackFinished() {
		synchronized (stateLock) {
			if (activeEntry != null) {
				service.removeFromQueue(activeEntry);
			}
		}
	}
	
	/**
	 * Sends every effect whose dirty flag is false to codec and then sets the flag, so only
	 * changed settings are resent. With full false, speed and tempo stay pending until the next
	 * full call at an entry's start. Returns speed times tempo from the last values sent; for
	 * example, speed 1.5 with tempo off gives 1.5, which becomes the marker scale.
	 */
	public final double
	applyEffects(Native codec, CachedEntry entry, boolean full) {
		synchronized (effectsLock) {
			// A non-null entry refreshes the replay-gain values from its tags before the pre-amp
			// is sent.
			if (entry != null) {
				float trackGain;
				float albumGain;
				
				synchronized (entry.track.fileTags.lock) {
					trackGain = (float) entry.track.fileTags.trackGain;
				}
				
				synchronized (entry.track.fileTags.lock) {
					albumGain = (float) entry.track.fileTags.albumGain;
				}
				
				preAmp.trackGain = trackGain;
				preAmp.albumGain = albumGain;
				preAmp.updateGain();
			}
			
			// index counts only equalizer bands, so the decoder gets band numbers 0 to 9 whatever
			// the array position.
			for (int index = 0, i = 0; i < effects.length; i++) {
				ChangeTracker effect = effects[i];
				
				if (!effect.dirty && (full ||
				    !(effect instanceof SpeedOption) &&
				    !(effect instanceof PlaybackSpeed)))
				{
					if (effect instanceof EqualizerBand) {
						EqualizerBand equalizer = (EqualizerBand) effect;
						codec.setEqualizer(equalizer.enabled, index, equalizer.frequency, equalizer.width, equalizer.gain);
					} else if (effect instanceof ReplayGainVolume) {
						ReplayGainVolume preAmp = (ReplayGainVolume) effect;
						// The pre-amp stays active while replay gain is non-zero, even with the
						// equalizer switch off.
						codec.setPreAmp(preAmp.enabled || preAmp.replayGain != 0, preAmp.getGain());
					} else if (effect instanceof PostAmpEffect) {
						PostAmpEffect postAmp = (PostAmpEffect) effect;
						codec.setPostAmp(postAmp.enabled, postAmp.gain);
					} else if (effect instanceof ReverbEffect) {
						ReverbEffect reverb = (ReverbEffect) effect;
						
						codec.setReverb(reverb.enabled, reverb.reverberance, reverb.hfDamping,
							reverb.roomScale, reverb.preDelay, reverb.wetGain);
					} else if (effect instanceof SpeedOption) {
						SpeedOption speedEffect = (SpeedOption) effect;
						
						codec.setSpeed(speedEffect.enabled,  speedEffect.speed);
						// speed and tempo keep their last sent values between calls, so the return
						// value still reflects effects skipped this time.
						speed = speedEffect.enabled ? speedEffect.speed : 1;
					} else if (effect instanceof PlaybackRate) {
						PlaybackRate rateEffect = (PlaybackRate) effect;
						codec.setPitch(rateEffect.enabled, rateEffect.cents, rateEffect.quick);
					} else if (effect instanceof PlaybackSpeed) {
						PlaybackSpeed tempoEffect = (PlaybackSpeed) effect;
						codec.setTempo(tempoEffect.enabled, tempoEffect.speed, tempoEffect.quick);
						tempo = tempoEffect.enabled ? tempoEffect.speed : 1;
					} else if (effect instanceof CrossfeedEffect) {
						CrossfeedEffect crossfeedEffect = (CrossfeedEffect) effect;
						codec.setCrossfeed(crossfeedEffect.enabled);
					}
					
					effect.dirty = true;
				}
				
				if (effect instanceof EqualizerBand) {
					index++;
				}
			}
		}
		
		return speed * tempo;
	}

	/**
	 * Updates the effect tied to key and sets dirty to false when the change must reach the
	 * decoder, which happens at the next applyEffects. Balance takes effect on the track at once,
	 * and priority is applied by the decoding thread at its next chunk. Unknown keys are ignored.
	 */
	public final void
	onPreferenceChanged(SharedPreferences preferences, String key) {
		synchronized (effectsLock) {
		synchronized (stateLock) {
			if (MediaUtils.getString(service, R.string.pref_replay_gain).equals(key)) {
				preAmp.updateGain();
			} else if ("pref_equalizer_on".equals(key)) {
				/* equalizer bands plus pre- and post-amp */
				for (int i = 0; i < 12; i++) {
					((GainProcessor) effects[i]).setEnabled(
						preferences.getBoolean("pref_equalizer_on", true));
				}
			} else if ("pref_balance".equals(key)) {
				balance = preferences.getInt("pref_balance", 0);
				
				if (audioTrack != null) {
					float left  = balance < 0 ? 1.0f + balance / 1000f : 1;
					float right = balance > 0 ? 1.0f - balance / 1000f : 1;
					
					audioTrack.setStereoVolume(left, right);
				}
			} else if ("pref_audio_priority".equals(key)) {
				audioPriority = preferences.getInt("pref_audio_priority", 0);
			} else {
				ChangeTracker effect;
				
				if ((effect = effectsByKey.get(key)) == null) {
					return;
				}
				
				if (effect instanceof EqualizerBand) {
					EqualizerBand equalizer  = (EqualizerBand) effect;
					boolean       equalizerOff = !preferences.getBoolean("pref_equalizer_on", true);
					
					// Band keys are told apart by suffix: _gain, _freq, otherwise width.
					if (key.endsWith("_gain")) {
						float gain = preferences.getFloat(key, equalizer.gain);

						if (equalizer.gain != gain) {
							equalizer.gain = gain;
							
							if (!equalizerOff) {
								// A band with zero gain is disabled. With the master switch off,
								// the new gain is only stored, not sent.
								equalizer.enabled = equalizer.gain != 0;
								equalizer.dirty   = false;
							}
						}
					} else if (key.endsWith("_freq")) {
						int frequency = preferences.getInt(key, equalizer.frequency);
						
						if (equalizer.frequency != frequency) {
							equalizer.frequency = frequency;
							
							// Frequency and width changes are sent only for an enabled band.
							if (equalizer.enabled && !equalizerOff) {
								equalizer.dirty = false;
							}
						}
					} else {
						int width = preferences.getInt(key, equalizer.width);
						
						if (equalizer.width != width) {
							equalizer.width = width;
							
							if (equalizer.enabled && !equalizerOff) {
								equalizer.dirty = false;
							}
						}
					}
				} else if (effect instanceof GainProcessor) {
					// Pre- and post-amp follow the band-gain rule: enabled exactly when gain is
					// non-zero, and sent only while the switch is on.
					GainProcessor volume = (GainProcessor) effect;
					boolean       volumeOff = !preferences.getBoolean("pref_equalizer_on", true);
					float         gain     = preferences.getFloat(key, volume.getGain());
					
					if (volume.gain != gain) {
						volume.gain = gain;
						
						if (!volumeOff) {
							volume.enabled = volume.gain != 0;
							volume.dirty   = false;
						}
					}
				} else if (effect instanceof ReverbEffect) {
					ReverbEffect reverb = (ReverbEffect) effect;
					
					if ("pref_reverb_on".equals(key)) {
						boolean enabled = preferences.getBoolean(key, false);
						
						if (reverb.enabled != enabled) {
							// Turning reverb on sends all its parameters, since setReverb takes
							// them together; single parameters below are sent only while it is on.
							reverb.enabled = enabled;
							reverb.dirty   = false;
						}
					} else if ("pref_reverb_reverberance".equals(key)) {
						float reverberance = preferences.getFloat(key, 50f);
						
						if (reverb.reverberance != reverberance) {
							reverb.reverberance = reverberance;
							
							if (reverb.enabled) {
								reverb.dirty = false;
							}
						}
					} else if ("pref_reverb_hf_damping".equals(key)) {
						float hfDamping = preferences.getFloat(key, 50f);
						
						if (reverb.hfDamping != hfDamping) {
							reverb.hfDamping = hfDamping;
							
							if (reverb.enabled) {
								reverb.dirty = false;
							}
						}
					} else if ("pref_reverb_room_scale".equals(key)) {
						float roomScale = preferences.getFloat(key, 100f);
						
						if (reverb.roomScale != roomScale) {
							reverb.roomScale = roomScale;
							
							if (reverb.enabled) {
								reverb.dirty = false;
							}
						}
					} else if ("pref_reverb_pre_delay".equals(key)) {
						float preDelay = preferences.getFloat(key, 0f);
						
						if (reverb.preDelay != preDelay) {
							reverb.preDelay = preDelay;
							
							if (reverb.enabled) {
								reverb.dirty = false;
							}
						}
					} else if ("pref_reverb_wet_gain".equals(key)) {
						float wetGain = preferences.getFloat(key, 0f);
						
						if (reverb.wetGain != wetGain) {
							reverb.wetGain = wetGain;
							
							if (reverb.enabled) {
								reverb.dirty = false;
							}
						}
					}
				} else if (effect instanceof SpeedOption) {
					SpeedOption speedEffect = (SpeedOption) effect;
					float       speed       = preferences.getFloat(key, 1f);
					
					if (speedEffect.speed != speed) {
						speedEffect.speed = speed;
						// A speed of exactly 1 counts as off.
						speedEffect.enabled = (speedEffect.speed != 1);
						speedEffect.dirty = false;
					}
				} else if (effect instanceof PlaybackRate) {
					PlaybackRate rateEffect = (PlaybackRate) effect;
					
					if ("pref_pitch".equals(key)) {
						rateEffect.setRatio(preferences.getFloat(key, 1f));
					} else {
						boolean quick = preferences.getBoolean(key, true);
						
						if (rateEffect.quick != quick) {
							rateEffect.quick = quick;
							
							if (rateEffect.enabled) {
								rateEffect.dirty = false;
							}
						}
					}
				} else if (effect instanceof PlaybackSpeed) {
					PlaybackSpeed tempoEffect = (PlaybackSpeed) effect;
					
					if ("pref_tempo".equals(key)) {
						float speed = preferences.getFloat(key, 1f);
						
						if (tempoEffect.speed != speed) {
							tempoEffect.speed    = speed;
							tempoEffect.enabled = (tempoEffect.speed != 1);
							tempoEffect.dirty   = false;
						}
					} else {
						boolean quick = preferences.getBoolean(key, true);
						
						if (tempoEffect.quick != quick) {
							tempoEffect.quick = quick;
							
							if (tempoEffect.enabled) {
								tempoEffect.dirty = false;
							}
						}
					}
				} else if (effect instanceof CrossfeedEffect) {
					CrossfeedEffect crossfeed = (CrossfeedEffect) effect;
					boolean         enabled   = preferences.getBoolean(key, false);
					
					if (crossfeed.enabled != enabled) {
						crossfeed.enabled = enabled;
						crossfeed.dirty   = false;
					}
				}
			}
		}
		}
	}
	
	/**
	 * With transition set, fades out first. Then interrupts the decoder, invalidates the running
	 * generation, pauses, flushes and releases the track, drops all markers and clears entry
	 * state. With stopThread false, the active entry is also removed from the queue.
	 */
	public final void
	stopPlayback(boolean transition, boolean stopThread) {
		if (transition) {
			fadeOut();
		}
		
		synchronized (stateLock) {
			try {
				nativeDecoder.setInterrupted();
			} catch (Throwable error) {
				ErrorLog.log(error);
			}

			generation++;

			if (audioTrack != null) {
				try {
					audioTrack.pause();
					audioTrack.flush();
				} catch (Throwable error) {
					ErrorLog.log(error);
				}

				try {
					audioTrack.release();
				} catch (Throwable error) {
					ErrorLog.log(error);
				}
			}

			// Markers refer to the released track, so none may survive it.
			markers.clear();

			if (!stopThread) {
				onTrackFinished();
			}

			ready = true;

			activeEntry = null;
			nextEntry = null;
			audioTrack = null;
			seekPosition = -1;

			// With a continuation pending, closeStream also closes the decoder and clears
			// pendingUrl; otherwise only the source is closed.
			if (pendingUrl != null) {
				closeStream();
			} else try {
				if (streamSource != null) streamSource.close();
			} catch (Throwable error) {
				ErrorLog.log(error);
			}
		}
	}
	
	/**
	 * Writes length bytes of 16-bit little-endian PCM to the track after any remaining fade-in,
	 * and returns false once generation no longer matches. Generation is checked both before and
	 * after the write because write may block while a stop happens; bytesWritten still counts
	 * bytes already written.
	 */
	public final boolean
	writeAudio(long generation, byte[] bytes, int length) {
		/* apply the fade-in ramp to the first frames */
		if (fadeFramesLeft > 0) {
			// Mono: each 2-byte sample is a frame, so 8820 frames left cover at most 17640 bytes.
			// Each sample is multiplied by fadeGain, which then rises by fadeStep, climbing from
			// 1/N toward 1.
			if (nativeDecoder.channels == 1) {
				int size = Math.min(length, 2 * fadeFramesLeft);
				short[] array = new short[size / 2];
				ShortBuffer buffer = ByteBuffer.wrap(
					bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(array);
				
				for (int i = 0; i < array.length; i++) {
					array[i] *= fadeGain;
					fadeFramesLeft--;
					fadeGain += fadeStep;
				}
				
				((Buffer) buffer).clear();
				// Writes the scaled samples back into bytes through the same view, whose position
				// was reset after the bulk get.
				buffer.put(array);
			} else {
				// Stereo: both samples of a 4-byte frame share one gain step.
				int size = Math.min(length, 4 * fadeFramesLeft);
				short[] array = new short[size / 2];
				ShortBuffer buffer = ByteBuffer.wrap(
					bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(array);
				
				for (int i = 0; i < array.length; i += 2) {
					array[i  ] *= fadeGain;
					array[i+1] *= fadeGain;
					fadeFramesLeft--;
					fadeGain += fadeStep;
				}
				
				((Buffer) buffer).clear();
				buffer.put(array);
			}
		}
		
		synchronized (stateLock) {
			if (generation != this.generation) {
				return false;
			}
		}
		
		// Called outside stateLock so stop requests can proceed while this blocks.
		audioTrack.write(bytes, 0, length);
		
		synchronized (stateLock) {
			bytesWritten += length;
			
			if (generation != this.generation) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public final void
	run() {
		synchronized (stateLock) {
			// Created under stateLock because control methods use the decoder from other threads.
			nativeDecoder = new Native();
		}
		
		// Without the native libraries (a build for another CPU) nothing can play: the screen
		// for that is shown once and the decoding thread ends.
		if (Native.loadError != null) {
			service.startActivity(new Intent(service, InvalidVersionDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		}
		
		while (true) {
			try {
				long generation;
				
				// If not ready and nothing was handed over, the next queue item is taken.
				// Otherwise, or when the queue is empty, the decoder's effects are released before
				// waiting.
				synchronized (stateLock) {
					if (!ready && nextEntry == null) {
						nextEntry = service.dequeueNext();
						
						if (nextEntry != null) {
							/* entries in player queue should start from beginning */
							nextEntry.timestamp = 0;
						} else {
							nativeDecoder.closeEffects();
						}
					} else {
						nativeDecoder.closeEffects();
					}
					
					if (nextEntry == null && pendingUrl != null) {
						closeStream();
					}
					
					// Loops because wait can return without a new entry; playEntry and the marker
					// callback both notify.
					while (nextEntry == null) {
						try {
							stateLock.wait();
						} catch (Exception error) {
							ErrorLog.log(error);
						}
					}
					
					activeEntry = nextEntry;
					nextEntry  = null;
					// The generation captured here identifies this entry's work for every later
					// check.
					generation = this.generation;
				}
				
				boolean noCloseDecoder;
				
				synchronized (stateLock) {
					/* the open decoder is reused when this entry continues the previous one */
					noCloseDecoder =
						activeEntry.track.getPath().equals(pendingUrl) &&
						activeEntry.track.getStartOffset() == pendingLength;
					
					// A stream left open for a continuation is closed when the new entry does not
					// continue it.
					if (!noCloseDecoder && pendingUrl != null) {
						closeStream();
					}
					
					pendingUrl = null;
					streamClosed = false;
				}
				
				// Absolute start in microseconds within the file: the requested position plus the
				// section's start offset.
				long timestamp = activeEntry.timestamp + activeEntry.track.getStartOffset();
				IcyMetadataStream metadataStream = null;
				
				if (!noCloseDecoder) {
					streamSource = null;
					fadeFramesLeft = 0;
					
					// The fast-start preference turns off the legacy seek fix only when starting
					// from the beginning.
					boolean disableFfwFix = timestamp <= 0 &&
						prefs.getBoolean("pref_fast_play_start", false);
					String fname = activeEntry.track.getPath().toLowerCase(Locale.ENGLISH);
					boolean cacheAvailable;
					boolean useExtension;
					
					if (fname.startsWith("http:") ||
					    fname.startsWith("https:"))
					{
						String url = activeEntry.track.getPath();
						
						if (YoutubeParser.isYoutubeUrl(url)) {
							url = new YoutubeParser(url).getFirstStreamUrl();
							disableFfwFix = timestamp <= 0;
						}
						
						metadataStream = new IcyMetadataStream(activeEntry.track, url, service);
						
						streamSource = metadataStream;
						metadataStream.prepareStream();
						
						/* query the stream length */
						long length = metadataStream.seek(3, 0);
						// Preloading is offered only when the reported length is positive and
						// under 1 GiB.
						cacheAvailable = 0 < length && length < 1073741824L;
						useExtension = false;
					} else if (fname.startsWith("alias://")) {
						// Each source type opens through a LazySource. For types 2, 3 and 5 the
						// file extension may also decide FLAC seeking.
						switch (MediaUtils.getSourceType(activeEntry.track.getPath())) {
						case 2:
							streamSource = new LazySource() { @Override public DataSource
							open() throws DbxException, IOException {
								return new MediaInputStream(activeEntry.track.getPath(), 0);
							}};
							useExtension = true;
							break;
						case 3:
							streamSource = new LazySource() { @Override public DataSource
							open() throws IOException {
								return new MediaInputStream(service, activeEntry.track.getPath());
							}};
							useExtension = true;
							break;
						case 5:
							streamSource = new LazySource() { @Override public DataSource
							open() throws DbxException, IOException {
								return new MediaInputStream(activeEntry.track.getPath(), 2);
							}};
							useExtension = true;
							break;
						default:
							streamSource = new LazySource() { @Override public DataSource
							open() throws SmbException {
								return new UrlStreamReader(activeEntry.track.getPath());
							}};
							useExtension = false;
							break;
						}
						
						cacheAvailable = true;
					} else if (fname.startsWith("content://")) {
						streamSource = new LazySource() { @Override public DataSource
						open() throws FileNotFoundException {
							return new ContentUriStream(service, activeEntry.track.getPath());
						}};
						cacheAvailable = false;
						useExtension = true;
					} else {
						cacheAvailable = false;
						useExtension = false;
					}
					
					// With preload on, the shared BlockCacheSource, started on its own thread on
					// first use, wraps the source; otherwise a lazy source is opened now.
					if (cacheAvailable && prefs.getBoolean("pref_preload", false)) {
						if (BlockCacheSource.instance == null) {
							BlockCacheSource.instance = new BlockCacheSource();
							new Thread(BlockCacheSource.instance).start();
						}
						
						BlockCacheSource.instance.open(streamSource,
							activeEntry.track.getPath(), service);
						
						if (BlockCacheSource.instance == null) {
							BlockCacheSource.instance = new BlockCacheSource();
							new Thread(BlockCacheSource.instance).start();
						}
						
						streamSource = BlockCacheSource.instance;
					} else if (streamSource instanceof LazySource) {
						streamSource = ((LazySource) streamSource).resolve();
					}
					
					nativeDecoder.setStreamReader(streamSource);
					
					boolean legacyFfwFix = !disableFfwFix;
					// seekback from fillMeta selects extension-based FLAC detection below and
					// whether track info is published after opening.
					boolean seekback = activeEntry.track.fillMeta(nativeDecoder,
						metadataStream != null && metadataStream.isMetadataEnabled());
					long approximateSeekTo = -1;
					long seekTo = -1;
					long streamLength = -1;
					double scale = -1;
					
					if (timestamp > 0) {
						long codec = activeEntry.track.getCodec();
						
						/* seek by position ratio within the stream */
						if (codec != 86041L && codec != 86044L &&
						    codec != 86049L && codec != 86051L &&
						    streamSource != null &&
						    prefs.getBoolean("pref_approximate_seek", true) &&
						    !activeEntry.track.hasOffset())
						{
							// Ratio seeking applies to codecs outside the four excluded ids, needs
							// a source and the preference, and is not used for tracks with an
							// offset.
							long duration;
							
							synchronized (activeEntry.track.fileTags.lock) {
								duration = activeEntry.track.fileTags.durationMicros;
							}
							
							// The target is given as a fraction of the duration: 30 s into a 120 s
							// track gives scale 0.25, sent to the decoder with the stream length.
							if (duration > 0 && timestamp < duration) {
								streamLength = streamSource.seek(3, 0);
								
								if (streamLength > 0) {
									synchronized (activeEntry.track.fileTags.lock) {
										scale = (double) timestamp / activeEntry.track.fileTags.durationMicros;
									}
								} else {
									streamLength = -1;
								}
							}
						}
						
						if (scale == -1) {
							/* 86028 is the FLAC codec id */
							boolean flacSeek = seekback && useExtension ?
								MediaUtils.fileExtension(activeEntry.track.getPath()).equals("flac") :
								codec == 86028L;
							
							// Only reached when ratio seeking was not set up.
							if (flacSeek) {
								/* find the byte offset and the samples to skip from the seek table */
								long end = -1;
								// rewind marks that the main source itself was read, so it must be
								// sought back to 0 and not closed.
								boolean rewind = false;
								
								try {
									InputStream reader;
									
									if (streamSource instanceof StreamSource) {
										if (metadataStream == null || !metadataStream.isMetadataEnabled()) {
											reader = ((StreamSource) streamSource).wrap();
											rewind = true;
										} else {
											reader = null;
										}
									} else {
										reader = new BufferedInputStream(
											MediaUtils.openSource(
											service, activeEntry.track.getPath(), false).openStream());
									}
									
									if (reader != null) {
										try {
											FLACDecoder parser = new FLACDecoder(reader);
											Metadata[] blocks = parser.readMetadata();
											// Bytes taken by the metadata blocks; seek-point
											// offsets count from the first frame after them.
											long start = parser.getTotalBytesRead();
											SeekTable seekTable = null;
											
											for (Metadata block : blocks) {
												if (block instanceof SeekTable) {
													seekTable = (SeekTable) block;
													break;
												}
											}
											
											if (seekTable != null) {
												SeekPoint seekEntry = null;
												// Target sample number: 10 s at 44100 Hz is 441000.
												long sample = (long)(timestamp / 1e6 *
													parser.getStreamInfo().getSampleRate());
												
												// Keeps the last point at or before the target;
												// points are in order, so the first point at or past
												// the target ends the search.
												for (int j = 0, c = seekTable.numberOfPoints(); j < c; j++) {
													SeekPoint point = seekTable.getSeekPoint(j);
													long time = point.getSampleNumber();
													
													// Placeholder points (sample number
													// 0xFFFFFFFFFFFFFFFF) come last and hold no offset.
													if (time == -1) {
														break;
													}
													
													if (time <= sample) {
														seekEntry = point;
													}
													
													if (time >= sample) {
														break;
													}
												}
												
												if (seekEntry != null) {
													// With a point at sample 409600 and 4096 samples per
													// frame, end is (441000 − 409600) / 4096 = 7 whole
													// frames to skip after seekTo.
													seekTo = seekEntry.getStreamOffset() + start;
													end = (sample - seekEntry.getSampleNumber()) / seekEntry.getFrameSamples();
												}
											}
										} catch (Throwable error) {
											if (!rewind) {
												try {
													reader.close();
												} catch (Throwable closeError) {
													ErrorLog.log(closeError);
												}
											}
											
											throw error;
										}
										
										if (!rewind) {
											try {
												reader.close();
											} catch (Throwable error) {
												ErrorLog.log(error);
											}
										}
									}
								} catch (Throwable error) {
									// Any failure while reading the seek table drops the frame
									// skip.
									end = -1;
									ErrorLog.log(error);
								}
								
								if (rewind) {
									streamSource.seek(0, 0);
								}
								
								approximateSeekTo = end;
							}
						}
					}
					
					// When the decoder fails to open, the entry leaves the queue, its source is
					// closed and the loop moves on.
					if (!nativeDecoder.open(getStreamUrl(),
						timestamp, seekTo, approximateSeekTo, scale, streamLength,
						streamSource != null, legacyFfwFix,
						prefs.getBoolean("pref_gapless_mp3", true),
						prefs.getInt("pref_gapless_threshold", -1), disableFfwFix, seekback))
					{
						onTrackFinished();
						
						if (streamSource != null) {
							streamSource.close();
						}
						
						continue;
					}
					
					// Newly read format info is published, and cached when pref_cache_metadata
					// allows.
					if (seekback && (activeEntry.track.isLocal() ||
					    activeEntry.track.isRemote()) &&
					    activeEntry.track.getFileTags().getFormatInfo() != null)
					{
						service.notifyTrackChanged(activeEntry.track);
						
						if (prefs.getBoolean("pref_cache_metadata", true)) {
							service.playlistLoader.enqueue(activeEntry.track.getPath(), activeEntry.track.getFileTags());
						}
					}
				}
				
				try {
					playback: {
						double scale;
						int channelConfig;
						
						// For a continuation, effects are sent without touching replay gain, and
						// decoding resumes from the saved leftover bytes or a fresh read. The
						// existing track is kept, because the rebuild test below requires
						// !noCloseDecoder.
						if (noCloseDecoder) {
							scale = applyEffects(nativeDecoder, null, true);
							
							if (leftoverBytes.length != 0) {
								/* continue with the data saved from the previous entry */
								System.arraycopy(leftoverBytes, 0, nativeDecoder.data, 0, leftoverBytes.length);
								nativeDecoder.dataLength = leftoverBytes.length;
							} else if (!nativeDecoder.read(false)) {
								onTrackFinished();
								break playback;
							}
							
							channelConfig = -1;
						} else {
							scale = applyEffects(nativeDecoder, activeEntry, true);
							
							// read(true) fetches the first chunk of a newly opened stream; a
							// negative dataLength also means nothing was decoded.
							if (!nativeDecoder.read(true) || nativeDecoder.dataLength < 0) {
								onTrackFinished();
								break playback;
							}
							
							channelConfig = nativeDecoder.channels == 1 ?
								AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
							// With the default 10, ten times the platform minimum for this rate
							// and channel layout.
							bufferSize = prefs.getInt("pref_buffer_size", 10)
								* AudioTrack.getMinBufferSize(nativeDecoder.sampleRate,
									channelConfig, AudioFormat.ENCODING_PCM_16BIT);
						}
						
						PlaybackMarker marker;
						
						synchronized (stateLock) {
							if (generation != this.generation) {
								break playback;
							}
							
							// A track is built when none exists or the rate or channels differ;
							// otherwise this entry is written into the running track right after
							// the previous one.
							if (!noCloseDecoder && (audioTrack == null ||
							    audioTrack.getChannelConfiguration() != channelConfig ||
							    audioTrack.getSampleRate() != nativeDecoder.sampleRate))
							{
								/* wait until the previous track has played out */
								while (true) {
									// A new track may be created only once every marker has
									// finished, when the callback releases the old track and
									// notifies; until then it waits, giving up on a generation
									// change.
									if (markers.isEmpty()) {
										service.requestFocus();
										
										audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
											nativeDecoder.sampleRate, channelConfig,
											AudioFormat.ENCODING_PCM_16BIT, bufferSize,
											AudioTrack.MODE_STREAM);
										
										// This typically happens when the requested buffer is
										// too large.
										if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
											audioTrack = null;
											onTrackFinished();
											
											handler.post(new Runnable() { public void run() {
												Toast.makeText(service, "Cannot initialize audio\nTry decreasing buffer size", Toast.LENGTH_SHORT).show();
											}});
											
											break playback;
										}
										
										float left  = balance < 0 ? 1.0f + balance / 1000f : 1;
										float right = balance > 0 ? 1.0f - balance / 1000f : 1;
										
										audioTrack.setStereoVolume(left, right);
										
										playingEntry = null;
										
										// Fade-in applies when resuming from a position, or at a
										// start when pref_fadein_disable_start is off. At 44100
										// Hz, pref_fade_in 3 gives 8820 frames and 1 gives 2205.
										if (activeEntry.timestamp > 0 ||
											!prefs.getBoolean("pref_fadein_disable_start", true))
										{
											int fadeIn = prefs.getInt("pref_fade_in", 3);
											
											if (fadeIn > 0) {
												if (fadeIn == 1) {
													fadeFramesLeft = (int)(nativeDecoder.sampleRate * 0.05);
												} else {
													fadeFramesLeft = (int)(nativeDecoder.sampleRate * 0.1 * (fadeIn - 1));
												}
												
												fadeGain = fadeStep = 1d / fadeFramesLeft;
											}
										}
										
										// Frame counting starts over with the new track.
										bytesWritten = 0;
										audioTrack.play();
										
										bytesPerFrame = channelConfig == AudioFormat.CHANNEL_OUT_MONO ? 2 : 4;
										
										audioTrack.setPlaybackPositionUpdateListener(
										new AudioTrack.OnPlaybackPositionUpdateListener() {

										@Override
										public void
										onMarkerReached(AudioTrack track) {
											synchronized (stateLock) {
											boolean initial = true;
											
											try {
												while (!markers.isEmpty()) {
													PlaybackMarker first = markers.getFirst();
													
													if (!initial && audioTrack.getPlaybackHeadPosition() < first.frame) {
														return;
													}
													
													if (first.hasEnd && first.endFrame == first.frame) {
														/* end of this entry reached */
														markers.removeFirst();
														boolean hasMore = !markers.isEmpty();
														service.playPending();
														
														if (!hasMore) {
															audioTrack.release();
															audioTrack = null;
															seekPosition = -1;
															stateLock.notifyAll();
															return;
														}
													} else {
														// On first arrival, this entry becomes the audible
														// one and its stream metadata count is marked as
														// heard.
														if (first.pending) {
															playingEntry = first.entry;
															seekPosition = -1;
															timeScale    = first.scale;
															
															IcyMetadataStream stream = first.metadataStream;
															
															if (stream != null) {
																synchronized (stream.lock) {
																	stream.heardAtCount = stream.metadataCount;
																}
															}
															
															synchronized (PlayerService.LOCK) {
																playingEntry.track.setBuffering(false);
																service.syncWithQueueHead();
																service.updateNotification();
															}
														}
														
														CachedEntry entry = first.entry;
														// Media seconds at this frame: scale 1, frame 88201,
														// count 1, 44100 Hz and timestamp 5,000,000 give 7.
														int secs = (int)((first.scale * 1e6 * (first.frame - entry.count)
															/ audioTrack.getSampleRate() + entry.timestamp) / 1e6);
														int duration = first.entry.track.getSeconds();
														
														synchronized (PlayerService.LOCK) {
															service.currentPosSec = secs;
															service.currentDurSec = duration;
															service.notifyPositionUi();
														}
														
														/* next marker one second later */
														first.frame += audioTrack.getSampleRate();
														// The clamp below makes the following notification
														// land either one second later or exactly on the end
														// frame.
														first.pending = false;
														
														if (first.hasEnd) {
															if (first.endFrame < first.frame) {
																first.frame = first.endFrame;
															}
														}
													}
													
													if (!markers.isEmpty()) {
														audioTrack.setNotificationMarkerPosition(markers.getFirst().frame);
													}
													
													initial = false;
												}
											} catch (Throwable error) {
												ErrorLog.log(error);
											}
											}
										}
										
										@Override
										public void
										onPeriodicNotification(AudioTrack track) {
										}
										
										});
										break;
									}
									
									try {
										stateLock.wait();
									} catch (Exception error) {
										ErrorLog.log(error);
									}
									
									if (generation != this.generation) {
										break playback;
									}
								}
							}
							
							// Track frame where this entry's audio begins: 40000 bytes written in
							// stereo gives 10001.
							activeEntry.count = (int)(bytesWritten / bytesPerFrame + 1);
							marker = new PlaybackMarker(activeEntry.count,
								activeEntry, metadataStream, scale);
							markers.addLast(marker);
							
							try {
								// If this throws, the new marker is removed before rethrowing so
								// the list holds no marker for unwritten audio.
								audioTrack.setNotificationMarkerPosition(markers.getFirst().frame);
							} catch (NullPointerException error) {
								markers.removeLast();
								throw error;
							}
							
							/* check if we need to set the end point */
							if (activeEntry.track.getEndOffset() >= 0) {
								// An end offset before the start ends the entry at once.
								// Otherwise, end 65 s, start 5 s, scale 1 and 44100 Hz give count
								// + 2,646,000; at scale 2 the span halves.
								if (activeEntry.track.getEndOffset() < timestamp) {
									marker.endFrame = activeEntry.count;
								} else {
									double seconds = 1.0 / marker.scale
										* (activeEntry.track.getEndOffset() - timestamp) / 1e6;
									marker.endFrame = activeEntry.count
										+ (int)(audioTrack.getSampleRate() * seconds);
								}
								
								marker.hasEnd = true;
							}
						}
						
						// Byte position in the track where this entry's audio stops.
						boolean hasEnd = marker.hasEnd;
						long endPosition = (long) marker.endFrame * bytesPerFrame;
						byte[] lastFrame = new byte[bytesPerFrame];
						boolean atEnd = false;
						
						while (!atEnd) {
							int amount = nativeDecoder.dataLength;
							
							// The chunk that crosses the end is cut there, keeping at least one
							// frame so the held-back frame copy stays in range.
							if (hasEnd && bytesWritten + amount >= endPosition) {
								amount = (int) Math.max(endPosition - bytesWritten, bytesPerFrame);
								atEnd = true;
							}
							
							/* hold back the last frame until the next chunk is decoded */
							System.arraycopy(nativeDecoder.data,
								amount - bytesPerFrame, lastFrame, 0, bytesPerFrame);
							
							synchronized (stateLock) {
								// The priority is applied once on this thread, then cleared.
								if (audioPriority != null) {
									try {
										android.os.Process.setThreadPriority(audioPriority);
									} catch (Throwable error) {
										ErrorLog.log(error);
									}
									
									audioPriority = null;
								}
							}
							
							// Everything except the held-back last frame is written.
							if (!writeAudio(generation, nativeDecoder.data, amount - bytesPerFrame)) {
								break playback;
							}
							
							synchronized (stateLock) {
								if (generation != this.generation) {
									break playback;
								}
								
								if (atEnd) {
									/* save beginning of next song */
									leftoverBytes = new byte[nativeDecoder.dataLength - amount];
									// The rest of the chunk belongs to the next section; setting
									// pendingUrl keeps the stream open for it.
									System.arraycopy(nativeDecoder.data, amount,
										leftoverBytes, 0, leftoverBytes.length);
									pendingUrl = activeEntry.track.getPath();
									pendingLength = activeEntry.track.getEndOffset();
								}
							}
							
							// Between chunks only non-speed changes are sent, so the scale
							// captured in this entry's marker still matches.
							applyEffects(nativeDecoder, null, false);
							
							// At the cut the rest of the chunk is already kept for the next entry, so
							// nothing more is decoded for this one.
							if (!atEnd && !nativeDecoder.read(false)) {
								nativeDecoder.dataLength = -1;
							}
							
							// End of stream: the entry's final end marker is placed after padding.
							if (nativeDecoder.dataLength < 0) {
								byte[] data;
								
								synchronized (stateLock) {
									if (generation != this.generation) {
										break playback;
									}
									
									// If the head has played every written frame, a full buffer of
									// silence follows; otherwise the held-back frame plus zero
									// padding. With bufferSize 8000 and 3000 bytes written, 5004
									// bytes bring the total one frame past the buffer. Once
									// bytesWritten reaches bufferSize, only the last frame is
									// written.
									if ((long) audioTrack.getPlaybackHeadPosition() *
									    bytesPerFrame == bytesWritten)
									{
										data = new byte[bufferSize];
									} else {
										/* pad so that everything gets played */
										if (bytesWritten >= bufferSize) {
											data = new byte[bytesPerFrame];
										} else {
											data = new byte[
												bufferSize + bytesPerFrame - (int) bytesWritten];
										}
										
										System.arraycopy(lastFrame, 0,
											data, 0, bytesPerFrame);
									}
									
									// The end frame is the total frame count including padding, so
									// the callback ends the entry only after the padding plays.
									int lastEnd = (int)
										((bytesWritten + data.length) / bytesPerFrame);
									marker.endFrame = lastEnd;
									marker.hasEnd = true;
									
									// Keeps the next notification from lying past the end.
									if (lastEnd < marker.frame) {
										marker.frame = lastEnd;
									}
									
									audioTrack.setNotificationMarkerPosition(markers.getFirst().frame);
								}
								
								writeAudio(generation, data, data.length);
								break playback;
							}
							
							// The held-back frame goes out only after the next chunk shows the
							// stream continues.
							if (!writeAudio(generation, lastFrame, bytesPerFrame)) {
								break playback;
							}
						}
					}
				} catch (Throwable error) {
					// On error the stream is closed unless a continuation keeps it open, then the
					// error goes to the outer handler.
					synchronized (stateLock) {
						if (pendingUrl == null) {
							closeStream();
						}
					}
					
					throw error;
				}
				
				synchronized (stateLock) {
					if (pendingUrl == null) {
						closeStream();
					}
				}
			} catch (Throwable error) {
				// Errors never end the thread: they are logged, the entry leaves the queue and the
				// loop waits for the next one.
				ErrorLog.log(error);
				try {
					onTrackFinished();
				} catch (Throwable error2) {
					ErrorLog.log(error2);
				}
			}
		}
	}
}
