/*
 * Builds small RIFF/WAVE files for tests. write lays out a 44-byte header followed by 16-bit
 * little-endian samples of a soft sine. tag rewrites such a file with an INFO list chunk spliced
 * in between the fmt and data chunks, then corrects the RIFF size. tag relies on the exact layout
 * that write produces.
 */
package com.selvavex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Writes 16-bit PCM WAV files of a quiet tone for the tests. */
public final class Wav {
	public static File write(File file, int rate, int channels, double seconds) throws IOException {
		// Fractional frames are dropped: 44100 Hz for 2.0 s gives 88200 frames, which in stereo is
		// 352800 data bytes.
		int frames = (int) (rate * seconds);
		ByteBuffer data = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes, which is the 36 header bytes plus
		// the data.
		data.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16);
		data.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		data.put("data".getBytes()).putInt(frames * channels * 2);
		for (int i = 0; i < frames * channels; i++) {
			// Integer division gives both channels of a frame the same sample, and 4000 keeps the
			// tone well below the 16-bit limit.
			data.putShort((short) (Math.sin(i / channels * 0.05) * 4000));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data.array());
		}
		return file;
	}

	/**
	 * Puts a LIST/INFO chunk before the data of a WAV file written here, with the items given as
	 * id, value pairs (IART artist, IPRD album, INAM title, ITRK track number).
	 */
	public static File tag(File file, String... items) throws IOException {
		byte[] wav = Files.readAllBytes(file.toPath());
		// Items needing more than 1024 bytes throw BufferOverflowException.
		ByteBuffer list = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).put("INFO".getBytes());
		for (int i = 0; i < items.length; i += 2) {
			// One NUL for an odd length and two for an even one, so every value is terminated and,
			// for one-byte characters, has the even size that RIFF chunks need.
			byte[] value = (items[i + 1] + (items[i + 1].length() % 2 == 0 ? "\0\0" : "\0")).getBytes("UTF-8");
			list.put(items[i].getBytes()).putInt(value.length).put(value);
		}
		ByteBuffer out = ByteBuffer.allocate(wav.length + 8 + list.position()).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 36 is the end of the fmt chunk in a file from write, so the list lands just
		// before the data chunk.
		out.put(wav, 0, 36).put("LIST".getBytes()).putInt(list.position()).put(list.array(), 0, list.position()).put(wav, 36, wav.length - 36);
		Files.write(file.toPath(), out.putInt(4, out.capacity() - 8).array());
		return file;
	}
}
