/*
 * Abstract DataSource over a reopenable stream connection. Subclasses implement openAt to connect
 * at a byte offset and set `connection`. seek works out an absolute target, drops the old
 * connection and reopens there, while read fills `buffer` and advances `position`. A `length` of
 * -1 means the size is unknown.
 */
package app.player;

import java.io.BufferedInputStream;
import java.io.IOException;

public abstract class StreamSource implements DataSource {
	private static final int SEEK_SET = 0;
	private static final int SEEK_CUR = 1;
	private static final int SEEK_END = 2;
	private static final int SEEK_SIZE = 3;

	public long position = 0;
	public long length = -1;
	public BufferedInputStream stream;
	public StreamConnection connection = null;
	public byte[] buffer;
	/**
	 * Stays -1 when the no-argument constructor is used, and `buffer` then stays null.
	 */
	public int bufferSize = -1;

	@Override
	public long seek(int ffmpegWhence, long offset) {
		if (ffmpegWhence == SEEK_SIZE)
			return length;

		long target;
		switch (ffmpegWhence) {
		case SEEK_SET:
			target = 0;
			break;
		case SEEK_CUR:
			target = position;
			break;
		case SEEK_END:
			// Seeking from the end needs a known length; the offset is measured from the end.
			if (length >= 0)
				target = length;
			else
				return -1;
			break;
		default:
			return -1;
		}
		// SEEK_CUR at 1000 with offset 500 reopens at 1500; SEEK_END with length 4000 and offset
		// -100 reopens at 3900.
		target += offset;

		// The old connection is released before a new one is opened at the target.
		close();
		try {
			position = target;
			openAt(position);
			stream = connection.openStream();
		} catch (Throwable thr) {
			try {
				close();
			} catch (Throwable thr2) {
				ErrorLog.log(thr2);
			}
			// On failure, position already holds the target, but no connection remains.
			return -1;
		}
		return position;
	}

	@Override
	public final void close() {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Throwable thr) {
			ErrorLog.log(thr);
		}
	}

	@Override
	public int read(int max) {
		try {
			// A null buffer or stream throws here, and the catch below closes the connection and
			// returns -1.
			if (max > buffer.length)
				max = buffer.length;
			int ret = stream.read(buffer, 0, max);
			if (ret > 0)
				position += ret;
			return ret;
		} catch (Throwable thr) {
			close();
		}
		return -1;
	}

	public abstract void openAt(long position) throws IOException;

	public StreamSource() {
	}

	/**
	 * The argument is not used; the buffer is always 8192 bytes.
	 */
	public StreamSource(int bufferSize) {
		this.bufferSize = 8192;
		buffer = new byte[8192];
	}

	@Override
	public final byte[] getBuffer() {
		return buffer;
	}

	@Override
	public final int getBufferSize() {
		return bufferSize;
	}

	public final ForwardingInputStream wrap() {
		return new ForwardingInputStream(this);
	}
}
