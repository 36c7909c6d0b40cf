/*
 * Adds a centre frequency and width to GainProcessor's gain; BookmarkDatabase.insertPreset stores
 * all three per band.
 */
package app.player;

/**
 * One equalizer band: a gain processor at a centre frequency (Hz) with a band width (Hz).
 */
public final class EqualizerBand extends GainProcessor {
	public int width;
	public int frequency;

	public EqualizerBand(int frequency, int width, float gain, boolean disabled) {
		super(gain, disabled);
		this.frequency = frequency;
		this.width = width;
	}
}
