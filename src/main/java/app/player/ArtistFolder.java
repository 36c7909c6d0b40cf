/*
 * Browses the Android MediaStore as a three-level tree: the root node lists artists, an artist
 * node lists that artist's albums, and an album node lists the album's tracks as MediaStoreFile
 * entries. The level is read from which fields are null, and the constructors chain so a deeper
 * node carries the fields of the level above plus its own. Parent, name and URL follow the name
 * checks, while listFiles checks the keys; every constructor sets a name together with its key. A
 * failed query is logged and yields the entries gathered so far.
 */
package app.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;

import util.KeyTuple;

public final class ArtistFolder
extends MediaStoreNode {
    /**
     * album and albumKey stay null above the album level; artist and artistKey stay null only at
     * the root.
     */
    public String album;
    public String albumKey;
    public String artist;
    public String artistKey;

    public ArtistFolder(ContentResolver contentResolver) {
        this.resolver = contentResolver;
    }

    public ArtistFolder(ContentResolver contentResolver, String artist, String artistKey) {
        this(contentResolver);
        this.artist = artist;
        this.artistKey = artistKey;
    }

    public ArtistFolder(ContentResolver contentResolver, String artist, String artistKey, String album, String albumKey) {
        this(contentResolver, artist, artistKey);
        this.album = album;
        this.albumKey = albumKey;
    }

    @Override
    public final String getParentLocation() {
        if (this.artist == null) {
            return null;
        }
        if (this.album == null) {
            return "artist://";
        }
        return new StringBuilder("artist://").append(this.artist).toString();
    }

    @Override
    public final FileEntry getParentFile() {
        if (this.artist == null) {
            return null;
        }
        if (this.album == null) {
            // An artist node's parent is a fresh root node sharing the same resolver.
            return new ArtistFolder(this.resolver);
        }
        return new ArtistFolder(this.resolver, this.artist, this.artistKey);
    }

    @Override
    public final String getName() {
        if (this.artist == null) {
            return "";
        }
        if (this.album == null) {
            return this.artist;
        }
        return this.album;
    }

    @Override
    public final String getUrl() {
        if (this.artist == null) {
            return "artist://";
        }
        if (this.album == null) {
            // Each name and key is passed through StringCipher.textToHex and joined with "/", so
            // both fields of every level appear in the URL.
            return new StringBuilder("artist://").append(StringCipher.textToHex(this.artist)).append("/").append(StringCipher.textToHex(this.artistKey)).toString();
        }
        return new StringBuilder("artist://").append(StringCipher.textToHex(this.artist)).append("/").append(StringCipher.textToHex(this.artistKey)).append("/").append(StringCipher.textToHex(this.album)).append("/").append(StringCipher.textToHex(this.albumKey)).toString();
    }

    @Override
    public final boolean keepsOrder() {
        // True only at album level, the one level whose listFiles query is sorted, by the track
        // column.
        return this.artistKey != null && this.albumKey != null;
    }

    /**
     * Lists artists at the root, the albums of an artist below it, and the tracks of an album at the lowest level.
     */
    @Override
    public final FileEntry[] listFiles(EntryFilter filter) {
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        try {
            // A null artistKey means the root, so the artists table is read for every artist with
            // its key.
            if (this.artistKey == null) {
                Cursor cursor = this.resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{"artist", "artist_key"}, null, null, null);
                // ContentResolver.query may return null, which yields an empty array here.
                if (cursor == null) return files.toArray(new FileEntry[0]);
                try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        String key = cursor.getString(1);
                        // Rows lacking a name or key are skipped, since a child node needs both.
                        if (name == null || key == null) continue;
                        FileEntry entry = new ArtistFolder(this.resolver, name, key);
                        if (!filter.accept(entry)) continue;
                        files.add(entry);
                    }
                    return files.toArray(new FileEntry[0]);
                }
                finally {
                    cursor.close();
                }
            }
            // Artist level: albums come from the media table, which has one row per track, so the
            // same album repeats and has to be collapsed.
            if (this.albumKey == null) {
                Cursor cursor = this.resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album", "album_key"}, "is_music != 0 AND artist_key = ?", new String[]{this.artistKey}, null);
                if (cursor == null) return files.toArray(new FileEntry[0]);
                try {
                    // seen holds (name, key) pairs: an album of 12 tracks gives 12 rows, but only
                    // the first adds a folder and each repeat is skipped before the filter is
                    // asked.
                    HashSet<KeyTuple> seen = new HashSet<KeyTuple>();
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        String key = cursor.getString(1);
                        if (name == null || key == null) continue;
                        KeyTuple keyTuple = new KeyTuple<>(new Object[]{name, key});
                        if (seen.contains(keyTuple)) continue;
                        seen.add(keyTuple);
                        FileEntry entry = new ArtistFolder(this.resolver, this.artist, this.artistKey, name, key);
                        if (!filter.accept(entry)) continue;
                        files.add(entry);
                    }
                    return files.toArray(new FileEntry[0]);
                }
                finally {
                    cursor.close();
                }
            }
            // Album level: tracks matching both keys, ordered by track number.
            Cursor cursor = this.resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "_data"}, "is_music != 0 AND artist_key = ? AND album_key = ?", new String[]{this.artistKey, this.albumKey}, "track");
            if (cursor == null) return files.toArray(new FileEntry[0]);
            try {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(0);
                    String path = cursor.getString(1);
                    // Rows without a file path are skipped; a null title is passed through.
                    if (path == null) continue;
                    FileEntry entry = new MediaStoreFile(path, title, this, "artist://" + this.artist + "/" + this.album);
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
            // Any error, including one thrown mid-iteration, is logged after the finally block has
            // closed the cursor, and the entries already collected are returned.
            ErrorLog.log(throwable);
            return files.toArray(new FileEntry[0]);
        }
    }
}
