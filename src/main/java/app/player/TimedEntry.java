package app.player;

/**
 * A gain processor limited to the interval from start to end.
 */
public final class TimedEntry extends GainProcessor {
	public int end;
	public int start;

	public TimedEntry(int start, int end, float scale, boolean reverb) {
		super(scale, reverb);
		this.start = start;
		this.end = end;
	}
}
