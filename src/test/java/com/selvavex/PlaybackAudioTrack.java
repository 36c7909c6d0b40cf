/*
 * Makes AudioTrack under Robolectric behave like a playing device. Writes count frames into
 * written, and start and pause move the head between headBase and a clock running from playStart.
 * A daemon thread fires the notification marker. All state is guarded by this shadow's monitor:
 * blocked writers recheck every 5 ms and are woken at once by pause, flush or release through
 * notifyAll.
 */
package com.selvavex;

import android.media.AudioTrack;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The part of a device's AudioTrack that Robolectric's shadow lacks and the player relies on: the
 * play head moves with real time at the track's rate while playing (never past what was written),
 * a blocking write waits while the buffer is full, and the notification marker fires once the head
 * reaches it, through AudioTrack's own event path (so on the looper the track was made on).
 * Registered for all tests in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class PlaybackAudioTrack extends ShadowAudioTrack {
	private static final int NATIVE_EVENT_MARKER = 3;

	@RealObject
	private AudioTrack track;
	/**
	 * Frames written since the last flush; the head is never reported beyond this.
	 */
	private long written;
	/**
	 * Head position frozen at the last pause, flush or rebase. playStart is -1 while not playing;
	 * otherwise it holds the nanoTime the clock last resumed.
	 */
	private long headBase;
	private long playStart = -1;
	private int marker;
	private boolean markerDue;
	private boolean released;
	/**
	 * Counts flushes, so a write that was blocked when a flush happened sees the count change and
	 * stops waiting.
	 */
	private int flushes;
	private Thread ticker;
	private float[] volume = {1, 1};

	/** Frames played: the head of the last start plus the real time since, at most all written. */
	public synchronized long head() {
		long head = headBase;
		if (playStart >= 0) {
			// Elapsed nanoseconds times the sample rate over 1e9: at 8000 Hz, 0.5 s after start
			// adds 4000 frames.
			head += (System.nanoTime() - playStart) * track.getSampleRate() / 1000000000L;
		}
		return Math.min(head, written);
	}

	private int frameSize() {
		// Two bytes per channel, so a 16-bit stereo frame is 4 bytes.
		return track.getChannelCount() * 2;
	}

	@Implementation
	@Override
	protected synchronized int getPlaybackHeadPosition() {
		return (int) head();
	}

	@Implementation
	@Override
	protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
		synchronized (this) {
			int flushed = flushes;
			// A blocking write waits while the unplayed frames fill the buffer, rechecking every 5
			// ms. A release, or a flush since the call began, ends the wait.
			while (isBlocking && !released && written - head() >= native_get_buffer_size_frames() && flushes == flushed) {
				try {
					wait(5);
				} catch (InterruptedException e) {
					// An interrupt reports 0 bytes written without touching the counters.
					return 0;
				}
			}
			if (released) {
				return AudioTrack.ERROR_INVALID_OPERATION;
			}
			// after an underrun the head waits at the end of the data and goes on from there
			if (playStart >= 0 && head() == written) {
				// Without this rebase, the head would jump ahead by the whole time spent starved
				// as soon as new data arrived.
				headBase = written;
				playStart = System.nanoTime();
			}
			// For example, 4000 bytes of stereo data add 1000 frames.
			written += sizeInBytes / frameSize();
		}
		// The superclass still receives the data, outside this monitor, once the frame count is
		// updated.
		return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
	}

	@Implementation
	protected synchronized void native_start() {
		// A second start while already playing keeps the running clock instead of restarting it.
		if (playStart < 0) {
			playStart = System.nanoTime();
		}
		if (ticker == null) {
			// There is one ticker per track. As a daemon it cannot keep the JVM alive, and it ends
			// once the track is released.
			ticker = new Thread(this::tick, "AudioTrack marker");
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	@Implementation
	protected synchronized void native_pause() {
		// Freezes the current head so a later start continues from it; notifyAll lets blocked
		// writers recheck at once.
		headBase = head();
		playStart = -1;
		notifyAll();
	}

	@Implementation
	protected void native_stop() {
		// Stop keeps the head where it is; only flush resets it to zero.
		native_pause();
	}

	@Implementation
	@Override
	protected synchronized void flush() {
		super.flush();
		// what was not played is dropped and the head starts again from zero
		written = 0;
		headBase = 0;
		flushes++;
		notifyAll();
	}

	@Implementation
	public synchronized void native_release() {
		native_pause();
		released = true;
		notifyAll();
	}

	@Implementation
	protected synchronized void native_setVolume(float left, float right) {
		// A new array is stored each time, so an array returned earlier by volume() keeps the
		// values it had.
		volume = new float[] {left, right};
	}

	/** The left and right volumes last set. */
	public synchronized float[] volume() {
		return volume;
	}

	@Implementation
	protected synchronized int native_set_marker_pos(int marker) {
		this.marker = marker;
		// A marker of 0 or below disarms it; each set with a positive value arms it again for one
		// firing.
		markerDue = marker > 0;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected synchronized int native_get_marker_pos() {
		return marker;
	}

	/** Fires the marker once the playing head has reached it, until the track is released. */
	private void tick() {
		while (true) {
			boolean fire;
			synchronized (this) {
				if (released) {
					return;
				}
				// It fires only once, because markerDue is cleared in the same locked step that
				// saw the head reach the marker.
				fire = markerDue && playStart >= 0 && head() >= marker;
				if (fire) {
					markerDue = false;
				}
			}
			if (fire) {
				// The event goes through AudioTrack's static postEventFromNative with a weak
				// reference, outside the monitor, so the listener is called on the looper the
				// track was made on.
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<>(track)),
					ClassParameter.from(int.class, NATIVE_EVENT_MARKER), ClassParameter.from(int.class, marker),
					ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
