package com.selvavex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes 16-bit PCM WAV files of a quiet tone for the tests. */
public final class Wav {
	public static File write(File file, int rate, int channels, double seconds) throws IOException {
		int frames = (int) (rate * seconds);
		ByteBuffer data = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		data.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16);
		data.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		data.put("data".getBytes()).putInt(frames * channels * 2);
		for (int i = 0; i < frames * channels; i++) {
			data.putShort((short) (Math.sin(i / channels * 0.05) * 4000));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data.array());
		}
		return file;
	}
}
