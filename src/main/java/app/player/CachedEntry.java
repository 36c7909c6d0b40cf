package app.player;

/**
 * count and timestamp stay zero until set.
 */
public final class CachedEntry {
    public int count;
    public Listing listing;
    public long timestamp;

    public CachedEntry(Listing listing) {
        this.listing = listing;
    }
}
