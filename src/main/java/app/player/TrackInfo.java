/*
 * Plain holder for one track's start offset, number, title, performer and length, all filled by
 * the constructor.
 */
package app.player;

final public class TrackInfo
{
	public TrackInfo (long startOffset, int number, String title, String performer, long length)
	{
		this.startOffset = startOffset;
		this.number = number;
		this.title = title;
		this.performer = performer;
		this.length = length;
	}

	public long startOffset;

	public int number;

	public String title;

	public String performer;

	public long length;
}
