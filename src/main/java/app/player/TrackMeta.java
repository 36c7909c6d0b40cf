package app.player;

import com.selvavex.Native;
import com.selvavex.PlayerService;

import java.util.Map;
import java.util.TreeMap;

/**
 * Thread-safe container for media file metadata (tags, duration, etc.)
 */
public final class TrackMeta {

	/**
	 * Each named field mirrors one tag and is filled by putTag; a later tag with the same name
	 * overwrites it.
	 */
	public String artist;	// Track artist, null - artist not found
	public String title;		// Track title, null - title not found
	public String albumArtist;	// Track artist in album, null - unknown
	public String album;		// Album title, null - album not found
	public String disc;			// the number of disc from the album, null - unknown
	public String track;		// the number of track from the album, null - unknown
	
	public TreeMap<String, String> tags = new TreeMap<String, String>();	// All tags

	/**
	 * -1 means the duration is unknown.
	 */
	public long durationMicros = -1;	// Duration (microseconds)
	public String formatInfo = null;
	public long codecId = 0;

	/**
	 * Gains stay NaN until a ReplayGain tag is stored.
	 */
	public double trackGain = Double.NaN;
	public double albumGain = Double.NaN;

	public boolean dirty = false;	// True if object modified

	public Object lock = new Object();
	public boolean valid = false;
	public boolean unavailable = false;	// True if the stream's metadata can't be kept (e.g. ICY)


	/**
	 * Get artist name
	 *
	 * @return Artist name or NULL
	 */
	public final String getArtist()
	{
		synchronized (lock) { return artist; }
	}


	/**
	 * Cuts trailing characters other than digits, '-' and '.', then parses; "-6.5 dB" gives -6.5.
	 * An empty or unparseable string gives 0, not NaN.
	 */
	public final double parseGain(String s)
	{
		// putTag calls this while already holding the lock; Java monitors are reentrant.
		synchronized (lock) {
			int len = s.length();
			for (int i = len - 1; i >= 0; i--) {
				char c = s.charAt(i);
				if ((c == '-') || (c == '.') || (c >= '0' && c <= '9')) break;
				len--;
			}
			try {
				return Double.parseDouble(s.substring(0, len).trim());
			} catch (Throwable e) {}
			return 0;
		}
	}
	

	/**
	 * Get track duration
	 *
	 * @return Duration (seconds) or -1
	 */
	public final int getDurationSeconds()
	{
		synchronized (lock) {
			if (durationMicros < 0) return -1;
			// Integer division truncates: 1999999 µs gives 1.
			return (int)(durationMicros / 1000000L);
		}
	}

	/**
	 * Get stream format info
	 *
	 * @return Formatted text
	 */
	public final String getFormatInfo()
	{
		synchronized (lock) { return formatInfo; }
	}

	/**
	 * Get song title
	 *
	 * @return Title or NULL
	 */
	public final String getTitle()
	{
		synchronized (lock) { return title; }
	}

	/**
	 * Get tag value
	 *
	 * @return tag value or null
	 */
	public final String getTag(String name)
	{
		synchronized (lock) {
			// Linear, case-insensitive scan in key order. The map itself is case-sensitive, so
			// "Title" and "title" can both exist; the one sorting first is returned.
			for (Map.Entry<String, String> e : tags.entrySet())
				if (e.getKey().equalsIgnoreCase(name))
					return e.getValue();
			return null;
		}
	}

	/**
	 * Load metadata of the given path through Native
	 */
	public final void readMetadata(PlayerService service, String filePath, boolean localFile)
	{
		synchronized (lock) {
			// Loads metadata through Native; unless localFile, a matching stream reader is attached
			// first.
			DataSource source = null;
			try {
				Native ffmpeg = new Native(this);
				if (!localFile) {
					int sourceType = MediaUtils.getSourceType(filePath);
					if (sourceType == 2) {
						source = new MediaInputStream(filePath, 0);
					} else if (sourceType == 3) {
						source = new MediaInputStream(service, filePath);
					} else if (sourceType == 5) {
						source = new MediaInputStream(filePath, 2);
					} else if (sourceType == 6) {
						source = new ContentUriStream(service, filePath);
					} else {
						// Any source type not listed above falls through to a URL reader.
						source = new UrlStreamReader(filePath);
					}
					ffmpeg.setStreamReader(source);
				}
				// The flag tells Native whether a stream reader was attached.
				ffmpeg.setMeta(filePath, (source != null));
			} catch (Throwable e) { ErrorLog.log(e); }
			// The reader is closed once setMeta returns, also after a caught failure.
			if (source != null) source.close();
		}
	}

	public final void putTag(String tagName, String value)
	{
		synchronized (lock) {
			if ((tagName == null) || (value == null)) return;
			// This tag is dropped before it reaches the map.
			if (tagName.equalsIgnoreCase("FFMPEG_ENC_PADDING")) return;	// Ignore
			tagName = tagName.trim();
			value = value.trim();
			tags.put(tagName, value);
			if (tagName.equalsIgnoreCase("title")) {
				title = value;
			} else if (tagName.equalsIgnoreCase("artist")) {
				artist = value;
			} else if (tagName.equalsIgnoreCase("album_artist")) {
				albumArtist = value;
			} else if (tagName.equalsIgnoreCase("album")) {
				album = value;
			} else if (tagName.equalsIgnoreCase("disc")) {
				disc = value;
			} else if (tagName.equalsIgnoreCase("track")) {
				track = value;
			} else if (tagName.equalsIgnoreCase("REPLAYGAIN_TRACK_GAIN")) {
				trackGain = parseGain(value);
			} else if (tagName.equalsIgnoreCase("REPLAYGAIN_ALBUM_GAIN")) {
				albumGain = parseGain(value);
			}
			// Set for every stored tag, including names that map to no field.
			dirty = true;
		}
	}

	/**
	 * Set duration
	 *
	 * @param micros Duration (microseconds)
	 */
	public final void setDurationMicros(long micros)
	{
		synchronized (lock) {
			durationMicros = micros;
			dirty = true;
		}
	}
}
