package app.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import util.KeyTuple;

/**
 * Same three levels as the artist tree, keyed by genre. genreId holds the genre row id as decimal
 * text.
 */
public final class GenreFolder
extends MediaStoreNode {
    public String album;
    public String albumKey;
    public String genre;
    public String genreId;

    public GenreFolder(ContentResolver contentResolver) {
        this.resolver = contentResolver;
    }

    public GenreFolder(ContentResolver contentResolver, String string, String string2) {
        this(contentResolver);
        this.genre = string;
        this.genreId = string2;
    }

    public GenreFolder(ContentResolver contentResolver, String string, String string2, String string3, String string4) {
        this(contentResolver, string, string2);
        this.album = string3;
        this.albumKey = string4;
    }

    /**
     * False for null, the empty string and the "<unknown>" placeholder.
     */
    public static boolean isKnownName(String string) {
        return string != null && !"".equals(string) && !"<unknown>".equals(string);
    }

    @Override
    public final String getName2() {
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
    public final String getPath() {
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
            return new StringBuilder("genre://").append(StringCipher.textToHex(this.genre)).append("/").append(StringCipher.textToHex(this.genreId)).toString();
        }
        return new StringBuilder("genre://").append(StringCipher.textToHex(this.genre)).append("/").append(StringCipher.textToHex(this.genreId)).append("/").append(StringCipher.textToHex(this.album)).append("/").append(StringCipher.textToHex(this.albumKey)).toString();
    }

    @Override
    public final boolean isFile() {
        return this.genreId != null && this.albumKey != null;
    }

    /**
     * Lists genres at the root, the albums of a genre below it, and the tracks of an album at the lowest level.
     */
    @Override
    public final FileEntry[] listFiles(FileFilter2 fileFilter2) {
        ArrayList<FileEntry> arrayList = new ArrayList<FileEntry>();
        try {
            Cursor cursor;
            if (this.genreId == null) {
                Cursor cursor2 = this.resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{"name", "_id"}, null, null, null);
                if (cursor2 == null) return arrayList.toArray(new FileEntry[0]);
                try {
                    while (cursor2.moveToNext()) {
                        String string = cursor2.getString(0);
                        long l = cursor2.getLong(1);
                        if (string == null) continue;
                        // The id is kept as text and read back with Long.parseLong below. Text
                        // that does not parse throws there, and the catch turns that into an empty
                        // list.
                        FileEntry fileEntry = new GenreFolder(this.resolver, string, Long.toString(l));
                        if (!fileFilter2.accept(fileEntry)) continue;
                        arrayList.add(fileEntry);
                    }
                    return arrayList.toArray(new FileEntry[0]);
                }
                finally {
                    cursor2.close();
                }
            }
            if (this.albumKey == null) {
                // Genre level: the genre's members are grouped by album key.
                cursor = this.resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(this.genreId)), new String[]{"album", "album_key", "artist"}, "is_music", null, null);
                if (cursor == null) return arrayList.toArray(new FileEntry[0]);
                try {
                    HashMap<String, GenreAlbum> hashMap = new HashMap<String, GenreAlbum>();
                    // Duplicates are judged on album, key and artist together, so each distinct
                    // artist of an album is checked once.
                    HashSet<KeyTuple> hashSet = new HashSet<KeyTuple>();
                    while (cursor.moveToNext()) {
                        KeyTuple keyTuple;
                        String string = cursor.getString(0);
                        String string2 = cursor.getString(1);
                        String string3 = cursor.getString(2);
                        if (string == null || string2 == null || hashSet.contains(keyTuple = new KeyTuple<>(new Object[]{string, string2, string3}))) continue;
                        hashSet.add(keyTuple);
                        GenreAlbum genreAlbum = hashMap.get(string2);
                        if (genreAlbum == null) {
                            // The first row of an album supplies its name and starting artist.
                            hashMap.put(string2, new GenreAlbum(string, string3));
                            continue;
                        }
                        // The artist is shown only while every track of the album names the same one
                        if (!genreAlbum.consistentArtist || !GenreFolder.isKnownName(string3)) continue;
                        // If the first row had no known artist, the first known one is adopted.
                        // Example: rows "<unknown>", "A", "a" give "A" and stay consistent.
                        if (!genreAlbum.hasArtistName) {
                            genreAlbum.artistName = string3;
                            genreAlbum.hasArtistName = true;
                            continue;
                        }
                        if (string3.equalsIgnoreCase(genreAlbum.artistName)) continue;
                        // One differing known artist drops the artist for that album for good.
                        genreAlbum.consistentArtist = false;
                    }
                    // HashMap order, so albums come out in no fixed order.
                    for (Map.Entry<String, GenreAlbum> entry : hashMap.entrySet()) {
                        String string = entry.getKey();
                        GenreAlbum genreAlbum = entry.getValue();
                        String string4 = genreAlbum.albumName;
                        String string5 = genreAlbum.artistName;
                        if (genreAlbum.consistentArtist && genreAlbum.hasArtistName) {
                            // The label reads "Album  by  Artist", with two spaces on each side.
                            string4 = string4 + "  by  " + string5;
                        }
                        // The stored album is this label and the key is the map key, so getPath
                        // and track URLs show the label.
                        FileEntry fileEntry = new GenreFolder(this.resolver, this.genre, this.genreId, string4, string);
                        if (!fileFilter2.accept(fileEntry)) continue;
                        arrayList.add(fileEntry);
                    }
                    return arrayList.toArray(new FileEntry[0]);
                }
                finally {
                    cursor.close();
                }
            }
            // Album level: members are filtered by album key only, ordered by track.
            cursor = this.resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(this.genreId)), new String[]{"title", "_data"}, "is_music != 0 AND album_key = ?", new String[]{this.albumKey}, "track");
            if (cursor == null) return arrayList.toArray(new FileEntry[0]);
            try {
                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    String string2 = cursor.getString(1);
                    if (string2 == null) continue;
                    FileEntry fileEntry = new LocalFile2(string2, string, this, "genre://" + this.genre + "/" + this.album);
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
            // Failures are logged and the partial list is returned.
            ErrorLog.log(throwable);
            return arrayList.toArray(new FileEntry[0]);
        }
    }
}
