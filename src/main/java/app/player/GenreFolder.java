/*
 * Browses MediaStore genres as a three-level tree: the root lists genres, a genre node lists the
 * albums among its member tracks, and an album node lists that album's tracks within the genre.
 * The level is read from which fields are null. genreId holds the genre's numeric _id as text and
 * is parsed back with Long.parseLong to build the genre Members URI. Album folders carry their
 * artist in the label when the member rows agree on one known artist name. Query failures are
 * logged and the entries gathered so far are returned.
 */
package app.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import util.KeyTuple;

public final class GenreFolder
extends MediaStoreNode {
    public String album;
    public String albumKey;
    public String genre;
    /**
     * Decimal text of the genre row's _id, e.g. "42"; Long.parseLong in listFiles throws on
     * anything else, which the catch there logs.
     */
    public String genreId;

    public GenreFolder(ContentResolver contentResolver) {
        this.resolver = contentResolver;
    }

    public GenreFolder(ContentResolver contentResolver, String genre, String genreId) {
        this(contentResolver);
        this.genre = genre;
        this.genreId = genreId;
    }

    public GenreFolder(ContentResolver contentResolver, String genre, String genreId, String album, String albumKey) {
        this(contentResolver, genre, genreId);
        this.album = album;
        this.albumKey = albumKey;
    }

    /**
     * Treats null, the empty string and the literal "<unknown>" as no name.
     */
    public static boolean isKnownName(String name) {
        return name != null && !"".equals(name) && !"<unknown>".equals(name);
    }

    @Override
    public final String getParentLocation() {
        if (this.genre == null) {
            return null;
        }
        if (this.album == null) {
            return "genre://";
        }
        return new StringBuilder("genre://").append(this.genre).toString();
    }

    @Override
    public final FileEntry getParentFile() {
        if (this.genre == null) {
            return null;
        }
        if (this.album == null) {
            return new GenreFolder(this.resolver);
        }
        return new GenreFolder(this.resolver, this.genre, this.genreId);
    }

    @Override
    public final String getName() {
        if (this.genre == null) {
            return "";
        }
        if (this.album == null) {
            return this.genre;
        }
        return this.album;
    }

    @Override
    public final String getUrl() {
        if (this.genre == null) {
            return "genre://";
        }
        if (this.album == null) {
            // Each name and id or key is passed through StringCipher.textToHex and joined with
            // "/".
            return new StringBuilder("genre://").append(StringCipher.textToHex(this.genre)).append("/").append(StringCipher.textToHex(this.genreId)).toString();
        }
        return new StringBuilder("genre://").append(StringCipher.textToHex(this.genre)).append("/").append(StringCipher.textToHex(this.genreId)).append("/").append(StringCipher.textToHex(this.album)).append("/").append(StringCipher.textToHex(this.albumKey)).toString();
    }

    @Override
    public final boolean keepsOrder() {
        // True only at album level, whose tracks are queried sorted by the track column.
        return this.genreId != null && this.albumKey != null;
    }

    /**
     * Lists genres at the root, the albums of a genre below it, and the tracks of an album at the lowest level.
     */
    @Override
    public final FileEntry[] listFiles(EntryFilter filter) {
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        try {
            Cursor cursor;
            if (this.genreId == null) {
                Cursor genreCursor = this.resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{"name", "_id"}, null, null, null);
                if (genreCursor == null) return files.toArray(new FileEntry[0]);
                try {
                    while (genreCursor.moveToNext()) {
                        String name = genreCursor.getString(0);
                        long id = genreCursor.getLong(1);
                        // Genres with no name are skipped; the id is read as a long, so 42 becomes
                        // genreId "42".
                        if (name == null) continue;
                        FileEntry entry = new GenreFolder(this.resolver, name, Long.toString(id));
                        if (!filter.accept(entry)) continue;
                        files.add(entry);
                    }
                    return files.toArray(new FileEntry[0]);
                }
                finally {
                    genreCursor.close();
                }
            }
            // Genre level: the genre's member tracks, one row per track, are collapsed into
            // albums.
            if (this.albumKey == null) {
                // The selection is the bare column is_music, which SQL takes as true when nonzero.
                cursor = this.resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(this.genreId)), new String[]{"album", "album_key", "artist"}, "is_music", null, null);
                if (cursor == null) return files.toArray(new FileEntry[0]);
                try {
                    // albums is keyed by album_key alone, while seen holds (album, key, artist)
                    // triples so each artist of an album is weighed once. For rows (Jazz, k1,
                    // <unknown>), (Jazz, k1, Queen), (Jazz, k1, Queen) the first creates the entry
                    // without an artist, the second adopts Queen and the third is skipped as seen,
                    // giving "Jazz  by  Queen".
                    HashMap<String, GenreAlbum> albums = new HashMap<String, GenreAlbum>();
                    HashSet<KeyTuple> seen = new HashSet<KeyTuple>();
                    while (cursor.moveToNext()) {
                        KeyTuple keyTuple;
                        String albumName = cursor.getString(0);
                        String key = cursor.getString(1);
                        String artist = cursor.getString(2);
                        if (albumName == null || key == null || seen.contains(keyTuple = new KeyTuple<>(new Object[]{albumName, key, artist}))) continue;
                        seen.add(keyTuple);
                        GenreAlbum genreAlbum = albums.get(key);
                        if (genreAlbum == null) {
                            // The first row of a key creates the album with that row's artist,
                            // known or not.
                            albums.put(key, new GenreAlbum(albumName, artist));
                            continue;
                        }
                        // The artist is shown only while every track of the album names the same one
                        if (!genreAlbum.consistentArtist || !GenreFolder.isKnownName(artist)) continue;
                        // If the first artist was unknown, the first known one is adopted instead.
                        if (!genreAlbum.hasArtistName) {
                            genreAlbum.artistName = artist;
                            genreAlbum.hasArtistName = true;
                            continue;
                        }
                        // The match ignores case, so "Queen" and "QUEEN" agree, while a later
                        // "Bowie" marks the album mixed and it keeps no artist label.
                        if (artist.equalsIgnoreCase(genreAlbum.artistName)) continue;
                        genreAlbum.consistentArtist = false;
                    }
                    // HashMap iteration gives the album folders in no set order.
                    for (Map.Entry<String, GenreAlbum> entry : albums.entrySet()) {
                        String key = entry.getKey();
                        GenreAlbum genreAlbum = entry.getValue();
                        String label = genreAlbum.albumName;
                        String artistName = genreAlbum.artistName;
                        if (genreAlbum.consistentArtist && genreAlbum.hasArtistName) {
                            // Two spaces on each side of "by", e.g. "Jazz  by  Queen".
                            label = label + "  by  " + artistName;
                        }
                        // The stored album is this label and the key is the map key, so getName
                        // and track URLs show the label.
                        FileEntry folder = new GenreFolder(this.resolver, this.genre, this.genreId, label, key);
                        if (!filter.accept(folder)) continue;
                        files.add(folder);
                    }
                    return files.toArray(new FileEntry[0]);
                }
                finally {
                    cursor.close();
                }
            }
            // Album level: member tracks of this genre with the album key, sorted by track.
            cursor = this.resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(this.genreId)), new String[]{"title", "_data"}, "is_music != 0 AND album_key = ?", new String[]{this.albumKey}, "track");
            if (cursor == null) return files.toArray(new FileEntry[0]);
            try {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(0);
                    String path = cursor.getString(1);
                    // Rows without a file path are skipped; a null title is passed through.
                    if (path == null) continue;
                    FileEntry entry = new MediaStoreFile(path, title, this, "genre://" + this.genre + "/" + this.album);
                    if (!filter.accept(entry)) continue;
                    files.add(entry);
                }
                return files.toArray(new FileEntry[0]);
            }
            finally {
                cursor.close();
            }
        }
        catch (Throwable throwable) {
            // Any failure, including a genreId that does not parse, is logged after any open
            // cursor is closed, and the collected entries are returned.
            ErrorLog.log(throwable);
            return files.toArray(new FileEntry[0]);
        }
    }
}
