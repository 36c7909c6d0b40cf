/*
 * Pairs a Track with a count and a timestamp, both starting at zero.
 */
package app.player;

public final class CachedEntry {
    public int count;
    public Track track;
    public long timestamp;

    public CachedEntry(Track track) {
        this.track = track;
    }
}
