/*
 * A plain holder filled once by its constructor. The tracks array is stored as given, not copied,
 * so later changes to it show through.
 */
package app.player;

/**
 * Snapshot of the service's playlist handed to the activity when it attaches: the tracks, the
 * current index, and the play time and duration of the current track in seconds.
 */
final public class PlaylistState
{
	public Track [] tracks;
	public int index;
	public int position;
	public int duration;

	public PlaylistState (Track [] tracks, int index, int position, int duration)
	{
		this.tracks = tracks;
		this.index = index;
		this.position = position;
		this.duration = duration;
	}
}
