package app.player;

/**
 * Holds at most ten bands. Both preamp and postamp start at zero.
 */
public final class EntryTable {
	public float preamp = 0.0F;
	public EqualizerBand[] bands = new EqualizerBand[10];
	public float postamp = 0.0F;
}
