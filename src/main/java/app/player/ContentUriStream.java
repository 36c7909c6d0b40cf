/*
 * Wraps the descriptor in a FileInputStream whose FileChannel supplies the position, so reads and
 * seeks share one offset. Every read fills the same 8192-byte buffer from index 0. Failures in
 * seek and read come back as -1 instead of exceptions.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.channels.FileChannel;

/**
 * Reads a content:// URI through the file descriptor its provider opens, so that it can seek.
 */
public final class ContentUriStream implements DataSource {
	public ParcelFileDescriptor descriptor;
	public FileInputStream stream;
	public FileChannel channel;
	public byte[] buffer = new byte[8192];

	public ContentUriStream(Context context, String uri) throws FileNotFoundException {
		descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
		// A provider that yields no descriptor is reported like a missing file.
		if (descriptor == null)
			throw new FileNotFoundException(uri);
		stream = new FileInputStream(descriptor.getFileDescriptor());
		channel = stream.getChannel();
	}

	// whence: 0 - from start, 1 - from current position, 2 - from the end, 3 - query size
	@Override
	public final long seek(int whence, long offset) {
		try {
			// The size is -1 when the descriptor is not a plain file (a pipe or socket).
			long size = descriptor.getStatSize();
			// Whence 3 answers -1 for a descriptor without a known size.
			if (whence == 3)
				return size;
			if (whence == 1) {
				// Relative seek: from position 1000, offset -200 lands at 800.
				offset += channel.position();
			} else if (whence == 2) {
				if (size < 0)
					return -1;
				// From the end: size 5000 with offset -100 lands at 4900.
				offset += size;
			} else if (whence != 0) {
				return -1;
			}
			channel.position(offset);
			return offset;
		} catch (Throwable e) {
			return -1;
		}
	}

	@Override
	public final int read(int size) {
		try {
			// A request for 20000 bytes reads at most 8192.
			return stream.read(buffer, 0, (size > buffer.length) ? buffer.length : size);
		} catch (Throwable e) {
			return -1;
		}
	}

	@Override
	public final void close() {
		try {
			stream.close();
			descriptor.close();
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	@Override
	public final byte[] getBuffer() {
		return buffer;
	}

	@Override
	public final int getBufferSize() {
		return buffer.length;
	}
}
