package app.player;

/**
 * Holds at most ten entries. Both left and right start at zero.
 */
public final class EntryTable {
	public float left = 0.0F;
	public EqualizerBand[] entries = new EqualizerBand[10];
	public float right = 0.0F;
}
