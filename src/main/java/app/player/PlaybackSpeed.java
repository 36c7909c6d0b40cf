/*
 * Holds a playback speed and a quick flag on top of ChangeTracker's enabled and dirty state; a
 * speed of exactly 1.0 means disabled.
 */
package app.player;

final public class PlaybackSpeed extends ChangeTracker
{
	public PlaybackSpeed (float speed, boolean quick)
	{
		// Fields still hold 0 and false here, so this block runs for any speed except 0.
		if (this.speed != speed)
		{
			// For example, 1.5 enables the effect and 1.0 leaves it disabled.
			this.enabled = speed != 1.0f;
			this.speed = speed;
			this.dirty = false;
		}

		if (this.quick != quick)
		{
			if (enabled) this.dirty = false;
			this.quick = quick;
		}
	}

	public float speed;
	public boolean quick;
}
