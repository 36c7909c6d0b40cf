package app.player;

/**
 * entries is set on construction and loaded starts false.
 */
public final class CacheState {
    public TrackMeta entries = new TrackMeta();
    public boolean loaded = false;
    public long lastUpdated;

    public CacheState() {
    }
}
