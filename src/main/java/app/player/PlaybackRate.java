/*
 * Holds a playback speed ratio and the matching pitch shift in cents; the change is enabled only
 * when the ratio is not 1.
 */
package app.player;

public final class PlaybackRate extends ChangeTracker {
	public float ratio;
	public boolean quick;
	public double cents;

	public PlaybackRate(float ratio, boolean quick) {
		setRatio(ratio);
		if (this.quick != quick) {
			this.quick = quick;
			if (enabled)
				dirty = false;
		}
	}
	/**
	 * Ratio 2 gives log2(0.5) * 1200 = -1200 cents, and ratio 0.5 gives +1200.
	 */
	public static double toCents(float ratio) {
		return Math.log(1 / ratio) / Math.log(2) * 1200;
	}
	public final void setRatio(float ratio) {
		if (this.ratio != ratio) {
			this.ratio = ratio;
			if (ratio == 1) {
				enabled = false;
				cents = 0;
			} else {
				enabled = true;
				cents = toCents(ratio);
			}
			dirty = false;
		}
	}
}
