package app.player;

public final class FileInfo {
    public long end;
    public String mimeType;
    public int rank;
    public long start;
    public String title;
    public String data;

    public FileInfo(String string, String string2, String string3, long l, long l2, int n) {
        this.title = string;
        this.data = string2;
        this.mimeType = string3;
        this.start = l;
        this.end = l2;
        this.rank = n;
    }

    public FileInfo(String string, String string2, String string3) {
        // start 0, end -1, and rank Integer.MAX_VALUE, which compares above any explicit rank.
        this(string, string2, string3, 0, -1, Integer.MAX_VALUE);
    }
}
