/*
 * Turns a cue sheet into Track entries appended to the inherited items list. canOpen scans a
 * stream for an INDEX line among cue keywords. handleFile walks the sheet text and keeps the album
 * values and the pending track in fields. It calls flushTrack whenever a FILE line, a TRACK line
 * or the end of the sheet closes that track, and afterwards tracks sharing a file take their end
 * offsets from the next track's start.
 */
package app.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class CueParser extends FileBrowser
{
	/**
	 * Matches a line whose first word is a cue keyword; the word boundaries keep, for example,
	 * TITLES from counting as TITLE.
	 */
	public static Pattern LINE_PATTERN = Pattern.compile ("\\s*\\b(CATALOG|CDTEXTFILE|FILE|FLAGS|INDEX|ISRC|PERFORMER|POSTGAP|PREGAP|REM|SONGWRITER|TITLE|TRACK)\\b.*", Pattern.CASE_INSENSITIVE);
	public static Pattern INDEX_PATTERN = Pattern.compile ("\\s*INDEX\\s+\\d+\\s+.*", Pattern.CASE_INSENSITIVE);

	public String defaultFile;

	public String fileName;
	public String trackTitle;
	public String trackPerformer;
	public String albumTitle;
	public String albumPerformer;

	public boolean inTrack;
	public long trackStart;

	public CueParser (String file)
	{
		defaultFile = file;
	}

	/**
	 * Strips one pair of double quotes only when both ends carry one, so a value with just a
	 * leading quote keeps it.
	 */
	public static String unquote (String text)
	{
		text = text.trim ();
		int length = text.length ();
		if (length >= 2 && text.charAt (0) == '"' && text.charAt (length - 1) == '"') text = text.substring (1, length - 1);
		return text;
	}

	@Override
	public final FileBrowser newParser ()
	{
		return new CueParser (null);
	}

	@Override
	public final boolean canOpen (LimitedInputStream in)
	{
		try
		{
			BufferedReader reader = new BufferedReader (new InputStreamReader (in, "UTF-8"));

			try
			{
				String line;
				while ((line = reader.readLine ()) != null)
				{
					if (LINE_PATTERN.matcher (line).matches ())
					{
						if (INDEX_PATTERN.matcher (line).matches ()) return true;
						continue;
					}

					if (line.trim ().length () == 0) continue;
					break;
				}
			}
			finally
			{
				reader.close ();
			}
		}
		catch (Exception e)
		{
			ErrorLog.log (e);
		}

		return false;
	}

	@Override
	public final boolean handleFile (final LoadContext ctx, final String sheet) throws IOException
	{
		// These local patterns capture field values; this INDEX pattern shadows the static one and
		// adds groups for the index number and the mm:ss:ff time.
		final Pattern FILE_PATTERN = Pattern.compile ("\\s*FILE\\s+(.+)\\s+\\w+\\s*", Pattern.CASE_INSENSITIVE);
		final Pattern TITLE_PATTERN = Pattern.compile ("\\s*TITLE\\s+(.+)\\s*", Pattern.CASE_INSENSITIVE);
		final Pattern PERFORMER_PATTERN = Pattern.compile ("\\s*PERFORMER\\s+(.+)\\s*", Pattern.CASE_INSENSITIVE);
		final Pattern INDEX_PATTERN = Pattern.compile ("\\s*INDEX\\s+(\\d+)\\s+(\\d+):(\\d+):(\\d+)\\s*", Pattern.CASE_INSENSITIVE);
		final Pattern TRACK_PATTERN = Pattern.compile ("\\s*TRACK\\s+\\d+\\s+AUDIO\\s*", Pattern.CASE_INSENSITIVE);

		BufferedReader reader = new BufferedReader (new StringReader (sheet));

		albumTitle = null;
		albumPerformer = null;
		inTrack = false;

		fileName = null;
		trackTitle = null;
		trackPerformer = null;
		trackStart = -1;

		try
		{
			String line;
			while ((line = reader.readLine ()) != null)
			{
				final Matcher match = LINE_PATTERN.matcher (line);
				if (match.matches ())
				{
					final String key = match.group (1).toUpperCase (Locale.ENGLISH);

					if (key.equalsIgnoreCase ("FILE"))
					{
						// The pending track is closed under the old file name before switching,
						// because flushTrack reads fileName.
						flushTrack (ctx);
						final Matcher match2 = FILE_PATTERN.matcher (line);
						if (match2.matches ()) { fileName = unquote (match2.group (1)); }
						else { fileName = null; }
					}
					else if (key.equalsIgnoreCase ("TRACK"))
					{
						// inTrack is set first so later TITLE and PERFORMER lines fill track
						// fields; the flush emits the previous track, whose INDEX has already been
						// read.
						inTrack = true;
						flushTrack (ctx);
					}
					else if (key.equalsIgnoreCase ("TITLE"))
					{
						final Matcher match2 = TITLE_PATTERN.matcher (line);
						if (match2.matches ())
						{
							String title = unquote (match2.group (1));
							if (inTrack) { trackTitle = title; }
							else { albumTitle = title; }
						}
					}
					else if (key.equalsIgnoreCase ("PERFORMER"))
					{
						final Matcher match2 = PERFORMER_PATTERN.matcher (line);
						if (match2.matches ())
						{
							String performer = unquote (match2.group (1));
							if (inTrack) { trackPerformer = performer; }
							else { albumPerformer = performer; }
						}
					}
					else if (key.equalsIgnoreCase ("INDEX"))
					{
						final Matcher match2 = INDEX_PATTERN.matcher (line);
						if (match2.matches ())
						{
							try
							{
								int index = Integer.parseInt (match2.group (1));
								// Only INDEX 01 sets the start and other indexes are ignored. A
								// time of 03:25:30 gives (3*60+25)*1000000 + 30*1000000/75 =
								// 205400000 microseconds. Digit runs too long for an int throw and
								// are logged.
								if (index == 1)
								{
									int minutes = Integer.parseInt (match2.group (2));
									int seconds = Integer.parseInt (match2.group (3));
									int frames = Integer.parseInt (match2.group (4));
									// 75 frames per second
									trackStart = (minutes * 60 + seconds) * 1000000L + frames * 1000000L / 75;
								}
							}
							catch (NumberFormatException e)
							{
								ErrorLog.log (e);
							}
						}
					}

					continue;
				}

				// Blank lines are skipped, and the first line that is neither blank nor a cue
				// keyword ends parsing.
				if (line.trim ().length () == 0) continue;
				break;
			}
		}
		finally
		{
			reader.close ();
		}

		// flush last track
		flushTrack (ctx);

		// init endOffset
		for (int i = 0, n = items.size () - 1; i < n; ++i)
		{
			Track t0, t1;

			t0 = (Track) items.get (i);
			t1 = (Track) items.get (i + 1);

			// Only a following track in the same file bounds this one, so the last track of each
			// file keeps endOffset -1 and Track.load derives its length from the file's duration.
			if (t0.getPath ().equals (t1.getPath ())) t0.endOffset = t1.getStartOffset ();
		}

		return true;
	}

	public final void flushTrack (LoadContext ctx) throws IOException
	{
		// A file given to the constructor overrides any FILE line. A track is emitted only when a
		// file is known and INDEX 01 has set trackStart, and a missing track title or performer
		// falls back to the album value. Track fields are reset either way, while fileName, the
		// album values and inTrack carry over.
		String file = defaultFile != null ? defaultFile : fileName;
		if (file != null && trackStart >= 0)
		{
			ArrayList <Object> items = this.items;

			Track track = new Track (ctx, file,
				trackPerformer != null ? trackPerformer : albumPerformer,
				trackTitle != null ? trackTitle : albumTitle,
				trackStart, items.size ()
			);

			items.add (track);
		}

		trackTitle = null;
		trackPerformer = null;
		trackStart = -1;
	}
}
