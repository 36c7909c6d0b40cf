/*
 * Reads an SMB file as a data source that TrackMeta hands to Native: read fills a shared 8192-byte
 * buffer and advances position, while seek reopens the file and skips to the target.
 */
package app.player;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFileInputStream;

import java.io.BufferedInputStream;

/**
 * Direct stream reader for SMB files, through jcifs
 */
public final class UrlStreamReader implements DataSource {

	public jcifs.smb.SmbFile connection;
	public BufferedInputStream stream;
	public long position = 0;
	public byte[] buffer = new byte[8192];

	public UrlStreamReader(String url) throws SmbException
	{
		connection = SmbFile.fromUrl(url, null, false).session.getSmbFile();
		// When no SMB file is found, stream stays null and later reads return -1.
		if (connection == null) return;
		connection.setConnectTimeout(AudioSettings.getConnectTimeout());
		connection.setReadTimeout(AudioSettings.getReadTimeout());
		stream = new BufferedInputStream(new SmbFileInputStream(connection));
	}


	// whence: 0 - from start, 1 - from current position, 2 - from end, 3 - query size
	@Override
	public final long seek(int whence, long offset)
	{
		if (whence == 3) {
			try { return connection.length(); } catch (Throwable e) { return -1; }
		}

		if (whence == 0) {
			// Absolute offset
		} else if (whence == 1) {
			offset += position;
		} else if (whence == 2) {
			// From-end offsets count from the end: length 1000 and offset 0 give 1000.
			try { offset += connection.length(); } catch (Throwable e) { return -1; }
		} else {
			return -1;
		}
		close();
		SmbFileInputStream smbStream = null;
		try {
			smbStream = new SmbFileInputStream(connection);
			// position is the distance skip actually moved, which can fall short of offset near
			// the end of the file.
			position = smbStream.skip(offset);
			this.stream = new BufferedInputStream(smbStream);
			return position;
		} catch (Throwable e) {}

		try {
			if (smbStream != null) smbStream.close();
		} catch (Throwable e) { ErrorLog.log(e); }
		return -1;
	}

	@Override
	public final void close()
	{
		try {
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} catch (Throwable e) { ErrorLog.log(e); }
	}


	@Override
	public final int read(int size)
	{
		int n;
		try {
			// Requests are capped at the buffer length, so size 20000 reads at most 8192 bytes; -1
			// means end of stream or an error, and after an error the stream is closed.
			n = stream.read(buffer, 0, (size > buffer.length) ? buffer.length : size);
			if (n > 0) position += n;
			return n;
		} catch (Throwable e) { close(); }
		return -1;
	}


	@Override
	public final byte[] getBuffer()
	{
		return buffer;
	}


	@Override
	public final int getBufferSize()
	{
		return 8192;
	}
}
