/*
 * Two fixed lookup sets that ErrorLog's listing filter tests a file's extension against; a file in
 * neither set is hidden unless it is a folder or a media-library track.
 */
package app.player;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lower-case file extensions, without the dot, as MediaUtils.fileExtension returns them. Audio
 * files go straight to the decoder (FFmpeg); playlist files are read by PlaylistLoader's parsers.
 */
public final class AudioExtensions
{
	/**
	 * Lookup is an exact string match, so entries stay lower-case and without the dot.
	 */
	public static final Set<String> audioExtensions = new HashSet<String>(Arrays.asList(
		"mp3", "mp2", "mp1", "mpa", "ogg", "oga", "opus", "spx", "flac", "wav", "wave", "aif",
		"aiff", "aifc", "au", "snd", "m4a", "m4b", "mp4", "aac", "adts", "3gp", "amr", "awb", "ac3",
		"eac3", "dts", "wma", "asf", "ra", "rm", "mka", "webm", "wv", "ape", "mpc", "mp+", "mpp",
		"tta", "tak", "ofr", "ofs", "caf", "dsf", "dff"));

	public static final Set<String> playlistExtensions = new HashSet<String>(Arrays.asList(
		"m3u", "m3u8", "ram", "pls", "cue", "xspf", "asx", "wax", "wvx", "smil", "smi", "wpl"));
}
