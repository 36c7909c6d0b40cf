/*
 * Gives a separately typed GainProcessor; all gain handling is inherited.
 */
package app.player;

/**
 * Adds no behavior to GainProcessor and passes both arguments through unchanged.
 */
public final class PostAmpEffect extends GainProcessor
{
	public PostAmpEffect(float gain, boolean disabled)
	{
		super(gain, disabled);
	}
}
