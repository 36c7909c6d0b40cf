/*
 * Describes one playable entry by path, artist and title, with a start, an end and a rank.
 */
package app.player;

public final class FileInfo {
    public long end;
    public String title;
    public int rank;
    public long start;
    public String path;
    public String artist;

    public FileInfo(String path, String artist, String title, long start, long end, int rank) {
        this.path = path;
        this.artist = artist;
        this.title = title;
        this.start = start;
        this.end = end;
        this.rank = rank;
    }

    /**
     * The short form uses start 0, end -1 and rank Integer.MAX_VALUE.
     */
    public FileInfo(String path, String artist, String title) {
        this(path, artist, title, 0, -1, Integer.MAX_VALUE);
    }
}
