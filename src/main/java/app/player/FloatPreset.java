package app.player;

/**
 * Adds no behavior to GainProcessor and passes both arguments through unchanged.
 */
public final class FloatPreset extends GainProcessor
{
	public FloatPreset(float processedVolume, boolean limitAmplification)
	{
		super(processedVolume, limitAmplification);
	}
}
