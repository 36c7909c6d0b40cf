/*
 * Holds a gain level with an on/off switch; a gain of 0 starts disabled, and setEnabled ignores
 * changes while gain is 0.
 */
package app.player;

/**
 * Gain value with an on/off state
 */
public class GainProcessor extends ChangeTracker
{
	public float gain;

	public GainProcessor(float value, boolean disabled)
	{
		gain = value;
		enabled = (value != 0) && !disabled;
	}
	
	public final void setEnabled(boolean newValue)
	{
		if ((enabled != newValue) && (gain != 0)) {
			enabled = newValue;
			dirty = false;
		}
	}

	public float getGain()
	{
		return gain;
	}
}
