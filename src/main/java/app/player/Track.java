/*
 * Represents one playlist entry. The constructor classifies and normalises its path, load fills
 * fileTags from the file or the metadata database, and the naming methods combine cueTags,
 * fileTags and user overrides into a display name. Cue tracks share a file and differ by
 * startOffset and endOffset. load relies on the static lastPath, lastTags and lastDuration, so
 * tracks of one file must load in order for later ones to reuse the first read. Name state is
 * guarded by locking on path, with fileTags.lock taken inside it.
 */
package app.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvavex.Native;
import com.selvavex.PlayerService;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Class holding information about a track
 */
final public class Track
{
	public boolean isLocal;
	public boolean isRemote;
	/**
	 * Holds the canonical file path, the entry URL, a base-resolved URL or the input unchanged, as
	 * the constructor chooses; it also serves as the monitor for the name and buffering state.
	 */
	public final String path;

	public String cachedName = null;

	public String overrideTitle;
	public String overridePerformer;

	public TrackMeta cueTags = new TrackMeta ();
	public TrackMeta fileTags = new TrackMeta ();

	/**
	 * Both are in microseconds; an endOffset of -1 means the track runs to the end of the file.
	 */
	public long startOffset = 0, endOffset = -1;

	public boolean ready = false;
	public boolean buffering = false;

	public int number;

	public int listIndex = Integer.MAX_VALUE;

	public static String lastPath;
	public static TrackMeta lastTags;
	public static long lastDuration = -1;

	public Track (LoadContext ctx, String path) throws IOException
	{
		ctx.isLocalFile = false;
		ctx.isRemote = false;

		// Backslashes become slashes for the lookups, but a path that matches nothing is stored as
		// given.
		String slashedPath = path.replaceAll ("\\\\", "/");

		File file = new File (slashedPath);
		if (file.isFile ())
		{
			ctx.isLocalFile = true;

			try
			{
				path = file.getCanonicalPath ();
			}
			catch (Throwable e)
			{
				path = file.getPath ();
			}
		}
		else if (path.startsWith ("alias://") || path.startsWith ("content://"))
		{
			ctx.isRemote = true;
		}
		else if (ctx.source != null)
		{
			FileEntry ent = ctx.source.getChild (slashedPath);

			if (ent != null)
			{
				if (ent instanceof LocalFile) ctx.isLocalFile = true;
				else
				if (ent instanceof SmbFile ||
					ent instanceof AliasFile ||
					ent instanceof DriveFile ||
					ent instanceof WebDavFile)
					ctx.isRemote = true;

				path = ent.getUrl ();
			}
		}
		else if (ctx.base != null && slashedPath.indexOf (':') < 0)
		{
			// The colon test skips values that already carry a scheme; with a base ending in
			// /music/list.m3u, sub/a.mp3 resolves to /music/sub/a.mp3 on the same host.
			path = new URL (new URL (ctx.base), slashedPath).toString ();
		}

		this.path = path;
		this.isLocal = ctx.isLocalFile;
		this.isRemote = ctx.isRemote;
	}

	public Track (LoadContext ctx, String path, String title, int length) throws IOException
	{
		this (ctx, path);

		synchronized (cueTags.lock)
		{
			cueTags.title = title;
			cueTags.dirty = true;
		}
		cueTags.setDurationMicros ((long) length * 1000000);
	}

	public Track (LoadContext ctx, String path, String performer, String title, int length) throws IOException
	{
		this (ctx, path, title, length);

		synchronized (cueTags.lock)
		{
			cueTags.artist = performer;
			cueTags.dirty = true;
		}
	}

	public Track (LoadContext ctx, String path, String performer, String title) throws IOException
	{
		this (ctx, path, performer, title, -1);
	}

	/**
	 * position becomes startOffset and index becomes listIndex, while performer and title go to
	 * cueTags with a length of -1.
	 */
	public Track (LoadContext ctx, String path, String performer, String title, long position, int index) throws IOException
	{
		this (ctx, path, performer, title);

		startOffset = position;
		listIndex = index;
	}

	public static boolean isEmpty (String s)
	{
		return s == null || s.length () == 0;
	}

	final public String getPath ()
	{
		return path;
	}

	final public boolean hasOffset ()
	{
		return startOffset > 0 || endOffset >= 0;
	}

	final public long getStartOffset ()
	{
		return startOffset;
	}

	final public long getEndOffset ()
	{
		return endOffset;
	}

	final public boolean isLocal ()
	{
		return isLocal;
	}

	final public boolean isRemote ()
	{
		return isRemote;
	}

	/**
	 * Check if a song has tags
	 * 
	 * @return true if song has tags
	 */
	final public boolean hasTags ()
	{
		// Local and remote tracks always count as tagged; others need a known duration and must
		// not be marked unavailable.
		if (!isLocal && !isRemote)
		{
			synchronized (fileTags.lock)
			{
				if (!(fileTags.durationMicros >= 0 && !fileTags.unavailable)) return false;
			}
		}

		return true;
	}

	final public void load (boolean md, PlayerService service, MetadataDatabase db)
	{
		if (isLocal || isRemote)
		{
			// A later cue track of the same file copies the previous track's tag fields instead of
			// reading the file again.
			if (startOffset > 0 && path.equals (lastPath))
			{
				// reuse the tags of the previous track from the same file
				fileTags.tags = lastTags.tags;
				fileTags.formatInfo = lastTags.formatInfo;
				fileTags.artist = lastTags.artist;
				fileTags.title = lastTags.title;
				fileTags.album = lastTags.album;
				fileTags.albumArtist = lastTags.albumArtist;
				fileTags.disc = lastTags.disc;
				fileTags.durationMicros = lastTags.durationMicros;
				fileTags.track = lastTags.track;
				fileTags.unavailable = lastTags.unavailable;
				fileTags.codecId = lastTags.codecId;
				fileTags.trackGain = lastTags.trackGain;
				fileTags.albumGain = lastTags.albumGain;
			}
			else 
			{
				// When md is true and the source type is not 6, a cached entry that is not stale
				// replaces fileTags; otherwise the file is read and saved back only when format
				// info was found.
				if (md && MediaUtils.getSourceType (path) != 6)
				{
					long lastModified = MediaUtils.openSource (service, path, false).lastModified ();

					// check if this track is in library
					CacheState state = db.loadMetadata (path, lastModified);

					if (state != null && !state.stale)
					{
						fileTags = state.meta;
					}
					else 
					{
						fileTags.readMetadata (service, path, isLocal);

						if (fileTags.getFormatInfo () != null)
						{
							db.saveMetadata (path, lastModified, fileTags, state != null);
						}
					}
				}
				else fileTags.readMetadata (service, path, isLocal);

				synchronized (fileTags.lock)
				{
					// lastDuration keeps the full file length, since the offset handling below
					// trims each track's own durationMicros.
					lastDuration = fileTags.durationMicros;
				}
			}

			// override length for cue tracks
			if (hasOffset ())
			{
				// The length comes from endOffset, or else from the full file length: 600000000
				// total minus a start of 205400000 gives 394600000. If the start lies beyond the
				// known length, the duration becomes -1.
				if (endOffset >= 0)
				{
					fileTags.setDurationMicros (endOffset - startOffset);
				}
				else if (lastDuration >= startOffset)
				{
					fileTags.setDurationMicros (lastDuration - startOffset);
				}
				else
				{
					fileTags.setDurationMicros (-1);
				}
			}

			// update last track stuff
			lastPath = path;
			lastTags = fileTags;
		}
	}

	final public boolean fillMeta (Native nat, boolean md)
	{
		// Returns true when the file yielded no format info and passes the tags to the native
		// side; when md is true it also marks them unavailable and dirty.
		if (fileTags.getFormatInfo () == null)
		{
			if (md)
			{
				synchronized (fileTags.lock)
				{
					fileTags.unavailable = true;
					fileTags.dirty = true;
				}
			}

			nat.setMeta (fileTags);

			return true;
		}

		return false;
	}

	final public String formatTitle (Context context, SharedPreferences pref)
	{
		// Type 1 gives the base name, type 2 a %tag% pattern, and any other type artist - title;
		// types 1 and 2 apply only when hasTags is true.
		int type = pref.getInt ("pref_track_format_type", 0);
		boolean hasTags = hasTags ();

		if (hasTags)
		{
			if (type == 1) return getBaseName (context);

			if (type == 2)
			{
				StringBuilder tb = new StringBuilder ();
				String pattern, value;

				boolean matched = false;
				int pos0, pos1;

				pattern = pref.getString ("pref_track_format", "%title% (%artist%)");

				while (true)
				{
					// Each pass copies the text before the next % and then looks for the closing
					// %. %% emits a literal %, and an unclosed % ends the loop with the rest
					// appended as text. For %title% (%artist%) with title Song and no artist, the
					// result is Song ().
					pos0 = pattern.indexOf ("%");

					if (pos0 >= 0)
					{
						if (pos0 > 0)
						{
							tb.append (pattern.substring (0, pos0));
							pattern = pattern.substring (pos0);

							pos0 = 0;
						}

						pos1 = pattern.substring (1).indexOf ("%");
						if (pos1 >= 0) ++pos1;
					}
					else pos1 = -1;

					if (pos1 >= 0)
					{
						if (pos1 == 1) tb.append ("%");
						else
						{
							String tagName = pattern.substring (pos0 + 1, pos1);

							// handle some standard tags
							value = null;

							// Title and artist take cue values first on offset tracks and then
							// file tags; a name other than these three, or a null result, is
							// looked up as an embedded tag.
							if (tagName.equalsIgnoreCase ("title"))
							{
								value = hasOffset () ? cueTags.getTitle () : null;
								if (value == null) value = getFileTitle ();
							}
							else if (tagName.equalsIgnoreCase ("artist"))
							{
								value = hasOffset () ? cueTags.getArtist () : null;
								if (value == null) value = getFileArtist ();
							}
							else if (tagName.equalsIgnoreCase ("fntvmwd")) value = getBaseName (context);

							// search for embedded tag
							if (value == null) value = fileTags.getTag (tagName);

							// Only non-empty values set matched, and if none did, the base name is
							// returned instead of bare literal text.
							if (!isEmpty (value))
							{
								tb.append (value);
								matched = true;
							}
						}

						pattern = pattern.substring (pos1 + 1);
					}
					else
					{
						break;
					}
				}

				if (!matched) return getBaseName (context);
				tb.append (pattern);
				return tb.toString ();
			}
		}

		// track artist/title
		String artist = null, title = null;

		// Offset tracks take cue values first, and getFileArtist and getFileTitle then try file
		// tags before cue tags; empty parts are dropped, so an artist alone is returned as is.
		if (hasOffset ())
		{
			artist = cueTags.getArtist ();
			title = cueTags.getTitle ();
		}

		if (artist == null) artist = getFileArtist ();
		if (title == null) title = getFileTitle ();

		if (!isEmpty (artist))
		{
			if (!isEmpty (title)) return artist + " - " + title;
			return artist;
		}
		if (!isEmpty (title)) return title;

		return getBaseName (context);
	}

	final public String getBaseName (Context context)
	{
		if (isLocal || isRemote)
		{
			String name = MediaUtils.openSource (context, path, false).getName ();

			// Strips the extension after the last dot but keeps a leading dot; tracks that are
			// neither local nor remote return their full path.
			int dot = name.lastIndexOf ('.');
			if (dot > 0) name = name.substring (0, dot);

			return name;
		}

		return path;
	}

	/**
	 * Get song artist
	 * 
	 * @return artist
	 */
	final public String getFileArtist ()
	{
		if (fileTags.getArtist () != null)
			return fileTags.getArtist ();

		return cueTags.getArtist ();
	}

	/**
	 * Get song title
	 * 
	 * @return title
	 */
	final public String getFileTitle ()
	{
		if (fileTags.getTitle () != null)
			return fileTags.getTitle ();

		return cueTags.getTitle ();
	}

	/**
	 * Get the track duration
	 * 
	 * @return duration
	 */
	final public long getDuration ()
	{
		synchronized (fileTags.lock)
		{
			return fileTags.durationMicros;
		}
	}

	/**
	 * Get the codec id the decoder reported for the file
	 * 
	 * @return codec id, 0 if unknown
	 */
	final public long getCodec ()
	{
		synchronized (fileTags.lock)
		{
			return fileTags.codecId;
		}
	}

	/**
	 * Get song length in seconds
	 * 
	 * @return length in seconds
	 */
	final public int getSeconds ()
	{
		return fileTags.getDurationSeconds ();
	}

	/**
	 * Get the track duration formatted as string
	 * 
	 * @return Duration string formatted as 'm:ss'
	 */
	final public String formatDuration ()
	{
		int seconds = fileTags.getDurationSeconds ();

		// 125 seconds gives 2:05, and an unknown duration of -1 gives an empty string.
		if (seconds == -1) return "";

		int minutes = seconds / 60;
		seconds %= 60;

		if (seconds < 10)
		{
			return minutes + ":0" + seconds;
		}
		else
		{
			return minutes + ":" + seconds;
		}
	}

	/**
	 * Get the tags read from the file
	 * 
	 * @return fileTags
	 */
	final public TrackMeta getFileTags ()
	{
		return fileTags;
	}

	final public String getDisplayName (Context context, SharedPreferences pref)
	{
		synchronized (path)
		{
			String name = getName (context, pref);

			if (buffering)
			{
				name += " (buffering ...)";
			}

			return name;
		}
	}

	final public String getName (Context context, SharedPreferences pref)
	{
		synchronized (path)
		{
			// Overrides win in this order and bypass the cache. The cached name is reused until
			// fileTags is marked dirty. dirty is cleared before formatting, so a change made
			// meanwhile marks it again for the next call.
			if (!isEmpty (overridePerformer)) return overridePerformer;
			if (!isEmpty (overrideTitle)) return overrideTitle;
	
			if (cachedName != null)
			{
				boolean dirty;
				synchronized (fileTags.lock)
				{
					dirty = fileTags.dirty;
				}
				if (!dirty) return cachedName;
			}
	
			synchronized (fileTags.lock)
			{
				fileTags.dirty = false;
			}
			cachedName = formatTitle (context, pref);
	
			return cachedName;
		}
	}

	final public void setBuffering (boolean buffering)
	{
		synchronized (path)
		{
			this.buffering = buffering;
		}
	}

	final public void setOverrideTitle (String title)
	{
		synchronized (path)
		{
			// Stored trimmed, so an all-blank title counts as no override in getName.
			overrideTitle = title != null ? title.trim () : null;
		}
	}

	final public void clearCachedName ()
	{
		synchronized (path)
		{
			cachedName = null;
		}
	}
}
