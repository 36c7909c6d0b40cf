package app.player;

/**
 * meta is set on construction and stale starts false.
 */
public final class CacheState {
    public TrackMeta meta = new TrackMeta();
    public boolean stale = false;
    public long modificationTime;

    public CacheState() {
    }
}
