package app.player;

public final class FileInfo {
    public long end;
    public String mimeType;
    public int rank;
    public long start;
    public String title;
    public String data;

    public FileInfo(String title, String data, String mimeType, long start, long end, int rank) {
        this.title = title;
        this.data = data;
        this.mimeType = mimeType;
        this.start = start;
        this.end = end;
        this.rank = rank;
    }

    public FileInfo(String title, String data, String mimeType) {
        // start 0, end -1, and rank Integer.MAX_VALUE, which compares above any explicit rank.
        this(title, data, mimeType, 0, -1, Integer.MAX_VALUE);
    }
}
