package app.player;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base of the playlist parsers. PlaylistLoader probes a fresh parser from newParser with canOpen,
 * then handleFile reads the whole text and leaves the tracks it found in items.
 */
public abstract class FileBrowser
{
	/**
	 * Tracks found by handleFile, in playlist order; each parser starts with an empty list.
	 */
	public ArrayList<Object> items = new ArrayList<Object>();

	/**
	 * Returns a fresh parser of the same format, so each load starts from clean state.
	 */
	public abstract FileBrowser newParser();

	/**
	 * True when the start of the stream looks like this format.
	 */
	public abstract boolean canOpen(LimitedInputStream input);

	/**
	 * Parses the playlist text and adds its tracks to items; false rejects the text.
	 */
	public abstract boolean handleFile(LoadContext context, String text) throws IOException;
}
