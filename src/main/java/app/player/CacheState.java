package app.player;

/**
 * entries is set on construction and loaded starts false.
 */
public final class CacheState {
    public Track entries = new Track();
    public boolean loaded = false;
    public long lastUpdated;

    public CacheState() {
    }
}
