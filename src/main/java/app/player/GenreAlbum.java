/*
 * Gathers one album of a genre listing; hasArtistName starts from GenreFolder.isKnownName, and
 * consistentArtist starts true until artists differ.
 */
package app.player;

public final class GenreAlbum {
    public String albumName;
    public String artistName;
    public boolean consistentArtist = true;
    public boolean hasArtistName;

    public GenreAlbum(String albumName, String artistName) {
        this.albumName = albumName;
        this.artistName = artistName;
        this.hasArtistName = GenreFolder.isKnownName(artistName);
    }
}
