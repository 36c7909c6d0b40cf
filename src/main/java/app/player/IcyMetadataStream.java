/*
 * Sits between StreamSource's plain reads and the decoder. openAt learns the interval from the
 * icy-metaint header, and read counts bytesUntilMeta down so exactly metaInt audio bytes pass
 * before readMetadata consumes one block and resets the count. A title is held back until
 * heardAtCount is set and shown only when it changed. It goes to the track, then under
 * PlayerService.LOCK to the position display and notification.
 */
package app.player;

import com.selvavex.PlayerService;

import java.io.IOException;

/**
 * An HTTP audio stream (Icecast/SHOUTcast) asked for ICY metadata. When the server answers with
 * icy-metaint, a metadata block follows every metaInt audio bytes; read() passes on the audio
 * only and shows each StreamTitle as the track's title.
 */
public final class IcyMetadataStream extends StreamSource {
	public Track track;
	public String url;
	public PlayerService service;
	/** Audio bytes between two metadata blocks; 0 when the server sends no metadata. */
	public int metaInt = 0;
	/**
	 * Audio bytes left before the next metadata block; reaches 0 exactly at a block.
	 */
	public int bytesUntilMeta = 0;
	/** Guards metadataCount, heardAtCount and title. */
	public Object lock = new Object();
	/** Metadata blocks read so far. */
	public int metadataCount = 0;
	/**
	 * metadataCount when this entry's audio started to be heard (set by AudioPlayer); -1 until
	 * then. Titles read before that are held back, since the audio still playing is another
	 * entry's.
	 */
	public int heardAtCount = -1;
	/** The last StreamTitle read, and the one shown on the track. */
	public String title;
	public String shownTitle;

	public IcyMetadataStream(Track track, String url, PlayerService service) {
		super(8192);
		this.track = track;
		this.url = url;
		this.service = service;
	}

	/**
	 * Connects from the start of the stream and reads the length (-1 when unknown, and when
	 * metadata is interleaved, since the length then counts metadata bytes too).
	 */
	public final void prepareStream() throws IOException {
		position = 0;
		openAt(0);
		stream = connection.openStream();
		// openAt has just set connection to an HttpConnection, so the cast holds.
		String contentLength = ((HttpConnection) connection).contentLength;
		length = -1;
		if (metaInt <= 0 && contentLength != null) {
			try {
				length = Long.parseLong(contentLength.trim());
			} catch (NumberFormatException e) {
				length = -1;
			}
		}
	}

	@Override
	public final void openAt(long position) throws IOException {
		HttpConnection http = new HttpConnection(url, true, position);
		connection = http;
		http.open(null);
		// A missing or non-numeric header gives 0, and read then passes everything through.
		int interval = 0;
		if (http.icyMetaInt != null) {
			try {
				interval = Integer.parseInt(http.icyMetaInt.trim());
			} catch (NumberFormatException e) {
				interval = 0;
			}
		}
		// A new response starts with audio, a whole interval before the first metadata block.
		metaInt = interval;
		bytesUntilMeta = interval;
	}

	public final boolean isMetadataEnabled() {
		return metaInt > 0;
	}

	@Override
	public final int read(int max) {
		if (metaInt <= 0)
			return super.read(max);
		try {
			// Zero left means a metadata block is next, so it is consumed before any more audio.
			if (bytesUntilMeta == 0) {
				readMetadata();
				bytesUntilMeta = metaInt;
			}
			// A read never runs into the next metadata block.
			if (max > bytesUntilMeta)
				max = bytesUntilMeta;
			// With 100 bytes left, a request for 8192 reads at most 100; the next call then reads
			// metadata first.
			int ret = super.read(max);
			if (ret > 0)
				bytesUntilMeta -= ret;
			return ret;
		} catch (Throwable e) {
			// Any failure ends the stream: it is closed and the decoder gets -1.
			close();
		}
		return -1;
	}

	/**
	 * Reads one metadata block: a length byte (in units of 16 bytes) and that much text such as
	 * "StreamTitle='Artist - Song';StreamUrl='';", padded with zero bytes.
	 */
	public final void readMetadata() throws IOException {
		int size = stream.read();
		if (size < 0)
			throw new IOException("end of stream in ICY metadata");
		// A length byte of 2 gives a 32-byte block; 0 gives an empty block that sets no title but
		// is still counted.
		byte[] block = new byte[size * 16];
		for (int done = 0; done < block.length;) {
			int ret = stream.read(block, done, block.length - done);
			if (ret < 0)
				throw new IOException("end of stream in ICY metadata");
			done += ret;
		}
		int end = block.length;
		while (end > 0 && block[end - 1] == 0)
			end--;
		String text = new String(block, 0, end, "UTF-8");
		String newTitle = null;
		int start = text.indexOf("StreamTitle='");
		if (start >= 0) {
			// 13 is the length of StreamTitle=' so start points at the title's first character.
			start += 13;
			int stop = text.indexOf("';", start);
			// Without a closing '; the title runs to the end minus a final quote: StreamTitle='A -
			// B' yields A - B.
			if (stop < 0)
				stop = text.endsWith("'") ? text.length() - 1 : text.length();
			newTitle = text.substring(start, stop);
		}

		String show;
		synchronized (lock) {
			metadataCount++;
			if (newTitle != null)
				title = newTitle;
			// Shown only once this entry is being heard, and only when it changed.
			show = heardAtCount >= 0 && title != null && !title.equals(shownTitle) ? title : null;
			if (show != null)
				shownTitle = show;
		}
		if (show != null) {
			track.setOverrideTitle(show);
			// The service's display is refreshed under its own lock, after the stream's lock has
			// been released.
			synchronized (PlayerService.LOCK) {
				service.refreshPosition();
				service.updateNotification();
			}
		}
	}
}
