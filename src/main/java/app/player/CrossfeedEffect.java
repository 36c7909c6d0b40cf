/*
 * Adds no state of its own: the constructor only sets the enabled flag inherited from
 * ChangeTracker.
 */
package app.player;

/**
 * Headphone crossfeed (pref_crossfeed): on or off.
 */
public final class CrossfeedEffect extends ChangeTracker
{
	public CrossfeedEffect(boolean enabled)
	{
		// dirty stays false from ChangeTracker, so the state is pushed on the next apply.
		this.enabled = enabled;
	}
}
