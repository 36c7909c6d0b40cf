/*
 * Java side of a JNI audio decoder. A static block loads the native libraries one after another,
 * and the native methods open, read and close a stream and set up the effects chain. The private
 * methods act as callbacks for native code: they read and seek input through the DataSource given
 * to setStreamReader, and they write duration, codec, stream info and tags into the TrackMeta. A
 * DataSource and a TrackMeta must therefore be set before native code uses these callbacks.
 */
package com.selvavex;

import app.player.DataSource;
import app.player.ErrorLog;
import app.player.MediaUtils;
import app.player.TrackMeta;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class Native {
	public int dataLength;
	public byte[] data = new byte[0x8000];
	public int sampleRate;
	public int channels;
	
	private TrackMeta meta;
	private DataSource reader;
	private byte[] buffer;
	private int interval;
	/** The error that stopped the native libraries from loading, or null once they loaded. */
	public static Throwable loadError;
	
	static {
		// Each library loads only if the one before it loaded. The first failure skips the rest
		// and is kept in loadError and logged, so callers can check loadError before using any
		// native method.
		try {
			System.loadLibrary("opus");
			System.loadLibrary("avutil");
			System.loadLibrary("swscale");
			System.loadLibrary("swresample");
			System.loadLibrary("avcodec");
			System.loadLibrary("avformat");
			System.loadLibrary("avfilter");
			System.loadLibrary("avdevice");
			System.loadLibrary("sox");
			System.loadLibrary("native");
		}
		catch (Throwable e) {
			loadError = e;
			ErrorLog.log(e);
		}
	}
	
	public Native(TrackMeta metaIn) {
		meta = metaIn;
	}
	
	public Native() {}
	
	/**
	 * Returns desired when AudioTrack reports a positive minimum buffer size for 16-bit stereo
	 * output at that rate. If not, it falls back to the device's native music-stream rate, and to
	 * desired again if that query also throws.
	 */
	private int getSampleRate(int desired) {
		try {
			int bufferSize = AudioTrack.getMinBufferSize(
				desired,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT
			);
			if (bufferSize > 0) return desired;
		}
		catch (Throwable e) {
			ErrorLog.log(e);
		}
		
		try {
			return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		}
		catch (Throwable e) {
			// do nothing
		}
		
		return desired;
	}
	
	private void setMicroSeconds(long micros) {
		meta.setDurationMicros(micros);
	}

	private void setCodecId(long id) {
		// Changes are made under meta.lock and set dirty, so code that reads TrackMeta sees
		// codecId and the flag change together.
		synchronized (meta.lock) {
			meta.codecId = id;
			meta.dirty = true;
		}
	}

	private void setStreamInfo(byte[] data) {
		String text = MediaUtils.decodeText(data);
		synchronized (meta.lock) {
			// Empty decoded text leaves the earlier formatInfo and the dirty flag as they were.
			if (text.length() > 0) {
				meta.formatInfo = text;
				meta.dirty = true;
			}
		}
	}
	
	private void setTag(byte[] key, byte[] value) {
		meta.putTag(MediaUtils.decodeText(key), MediaUtils.decodeText(value));
	}
	
	private int read(int length) {
		return reader.read(length);
	}
	
	private long seek(int whence, long offset) {
		return reader.seek(whence, offset);
	}
	
	public void setStreamReader(DataSource readerIn) {
		reader = readerIn;
		// A null reader clears the reference but keeps the earlier buffer and interval values.
		if (reader != null) {
			buffer = reader.getBuffer();
			interval = reader.getBufferSize();
		}
	}
	
	public void setMeta(TrackMeta metaIn) {
		meta = metaIn;
	}

	public native void setMeta(String cue, boolean saveMeta);
	
	public native boolean open(
		String oldUrl,
		long offset,
		long size,
		long elapsed,
		double volume,
		long fadeOutOffset,
		boolean stereo,
		boolean hasEq,
		boolean eqOnly,
		int fadeLength,
		boolean loopStart,
		boolean loopEnd
	);
	
	public native boolean read(boolean bufferUpdate);
	
	public native void setInterrupted();
	public native void close();
	
	public native void setPreAmp(boolean enabled, double db);
	public native void setPostAmp(boolean enabled, double db);
	public native void setEqualizer(boolean enabled, int hz32, int hz1k, int hz32k, double octaveSpread);
	
	public native void setSpeed(boolean enabled, double percent);
	public native void setPitch(boolean enabled, double percent, boolean linear);
	public native void setTempo(boolean enabled, double percent, boolean stretch);
	
	public native void setReverb(boolean enabled, double dry, double wet, double rt60, double hfdecay, double diffusion);
	public native void setCrossfeed(boolean enabled);
	
	public native void closeEffects();
}
