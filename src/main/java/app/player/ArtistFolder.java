package app.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;

import util.KeyTuple;

/**
 * Media-store browse node with three levels: root (artist null), one artist (album null), and one
 * album of that artist (both set).
 */
public final class ArtistFolder
extends MediaStoreNode {
    public String album;
    public String albumKey;
    public String artist;
    public String artistKey;

    public ArtistFolder(ContentResolver contentResolver) {
        this.resolver = contentResolver;
    }

    public ArtistFolder(ContentResolver contentResolver, String string, String string2) {
        this(contentResolver);
        this.artist = string;
        this.artistKey = string2;
    }

    public ArtistFolder(ContentResolver contentResolver, String string, String string2, String string3, String string4) {
        this(contentResolver, string, string2);
        this.album = string3;
        this.albumKey = string4;
    }

    @Override
    public final String getName2() {
        // Root has no name, the artist level gives the bare scheme, and the album level gives the
        // scheme plus the artist as it stands.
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
        // An album goes up to its artist and an artist goes up to the root.
        if (this.album == null) {
            return new ArtistFolder(this.resolver);
        }
        return new ArtistFolder(this.resolver, this.artist, this.artistKey);
    }

    @Override
    public final String getPath() {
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
            // Names and keys each pass through textToHex and are joined with '/'. The root is the
            // bare scheme.
            return new StringBuilder("artist://").append(StringCipher.textToHex(this.artist)).append("/").append(StringCipher.textToHex(this.artistKey)).toString();
        }
        return new StringBuilder("artist://").append(StringCipher.textToHex(this.artist)).append("/").append(StringCipher.textToHex(this.artistKey)).append("/").append(StringCipher.textToHex(this.album)).append("/").append(StringCipher.textToHex(this.albumKey)).toString();
    }

    @Override
    public final boolean isFile() {
        // True only at album level, where both keys are set.
        return this.artistKey != null && this.albumKey != null;
    }

    /**
     * Lists artists at the root, the albums of an artist below it, and the tracks of an album at the lowest level.
     */
    @Override
    public final FileEntry[] listFiles(FileFilter2 fileFilter2) {
        ArrayList<FileEntry> arrayList = new ArrayList<FileEntry>();
        try {
            // No artist key means root, so every artist is listed.
            if (this.artistKey == null) {
                Cursor cursor = this.resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{"artist", "artist_key"}, null, null, null);
                if (cursor == null) return arrayList.toArray(new FileEntry[0]);
                try {
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(0);
                        String string2 = cursor.getString(1);
                        // A child without a key would list the root again, so such rows are
                        // dropped.
                        if (string == null || string2 == null) continue;
                        FileEntry fileEntry = new ArtistFolder(this.resolver, string, string2);
                        if (!fileFilter2.accept(fileEntry)) continue;
                        arrayList.add(fileEntry);
                    }
                    return arrayList.toArray(new FileEntry[0]);
                }
                finally {
                    cursor.close();
                }
            }
            // Artist level: albums are read from this artist's music rows.
            if (this.albumKey == null) {
                // Each track repeats its album, so the same album name and key pair arrives once
                // per track.
                Cursor cursor = this.resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album", "album_key"}, "is_music != 0 AND artist_key = ?", new String[]{this.artistKey}, null);
                if (cursor == null) return arrayList.toArray(new FileEntry[0]);
                try {
                    HashSet<KeyTuple> hashSet = new HashSet<KeyTuple>();
                    while (cursor.moveToNext()) {
                        String string = cursor.getString(0);
                        String string3 = cursor.getString(1);
                        if (string == null || string3 == null) continue;
                        KeyTuple keyTuple = new KeyTuple<>(new Object[]{string, string3});
                        // Only the first row of each name and key pair becomes an entry.
                        if (hashSet.contains(keyTuple)) continue;
                        hashSet.add(keyTuple);
                        FileEntry fileEntry = new ArtistFolder(this.resolver, this.artist, this.artistKey, string, string3);
                        if (!fileFilter2.accept(fileEntry)) continue;
                        arrayList.add(fileEntry);
                    }
                    return arrayList.toArray(new FileEntry[0]);
                }
                finally {
                    cursor.close();
                }
            }
            // Album level: tracks come ordered by the track column.
            Cursor cursor = this.resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "_data"}, "is_music != 0 AND artist_key = ? AND album_key = ?", new String[]{this.artistKey, this.albumKey}, "track");
            if (cursor == null) return arrayList.toArray(new FileEntry[0]);
            try {
                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    String string4 = cursor.getString(1);
                    // Rows without a file path are skipped. The title may still be null.
                    if (string4 == null) continue;
                    FileEntry fileEntry = new LocalFile2(string4, string, this, "artist://" + this.artist + "/" + this.album);
                    if (!fileFilter2.accept(fileEntry)) continue;
                    arrayList.add(fileEntry);
                }
                return arrayList.toArray(new FileEntry[0]);
            }
            finally {
                cursor.close();
            }
        }
        catch (Throwable throwable) {
            // Any failure is logged and whatever was collected so far is returned, so a listing
            // can be partial but never throws.
            ErrorLog.log(throwable);
            return arrayList.toArray(new FileEntry[0]);
        }
    }
}
