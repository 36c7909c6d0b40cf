/*
 * Stores a playback speed and turns enabled on for any value not exactly equal to 1, such as
 * 1.01f.
 */
package app.player;

/**
 * Playback speed (pref_speed): changes tempo and pitch together. A speed of 1 is off.
 */
public final class SpeedOption extends ChangeTracker
{
	public float speed;

	public SpeedOption(float speed)
	{
		// dirty stays false from ChangeTracker, so the value is pushed when the next entry starts.
		this.speed = speed;
		this.enabled = speed != 1;
	}
}
