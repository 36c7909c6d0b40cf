package app.player;

/**
 * Per-album tally. consistentArtist starts true and is only ever set false.
 */
public final class GenreAlbum {
    public String albumName;
    public String artistName;
    public boolean consistentArtist = true;
    public boolean hasArtistName;

    public GenreAlbum(String string, String string2) {
        this.albumName = string;
        this.artistName = string2;
        this.hasArtistName = GenreFolder.isKnownName(string2);
    }
}
