package app.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A single local file with no children. It always reports itself as a leaf, never a directory.
 */
public final class MediaStoreFile extends AbstractFile {

    public File file;
    public String name;
    public FileEntry parent;
    public String location;

    public MediaStoreFile(String path, String title, FileEntry folder, String folderLocation) {
        file = new File(path);
        name = title;
        parent = folder;
        location = folderLocation;

        // Trimming first is what lets a whitespace-only title count as blank below.
        if (name != null) {
            name = name.trim();
        }

        // A null or blank name falls back to the file's own name.
        if (name == null || name.length() == 0) {
            name = file.getName();
        }
    }

    @Override
    public final FileEntry[] listFiles(final EntryFilter f) {
        // A fresh empty array rather than null, so the result can be looped over without a check.
        // The filter is never consulted.
        return new FileEntry[0];
    }

    @Override
    public final String getUrl() {
        return file.getPath();
    }

    @Override
    public final String getParentLocation() {
        return location;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final long lastModified() {
        try {
            // Returns the last-modified time, which is 0 when the file is missing or unreadable.
            return file.lastModified();
        } catch (Throwable e) {
            return 0L;
        }
    }

    @Override
    public final boolean isLeaf() {
        // Nothing is checked on disk; a missing file only shows up as FileNotFoundException from
        // openStream.
        return true;
    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    @Override
    public final FileEntry getParentFile() {
        return parent;
    }

    @Override
    public final FileEntry getChild(String name) {
        // Always null, whatever the name, because this entry has no children to look one up in.
        return null;
    }

    @Override
    public final InputStream openStream() throws FileNotFoundException {
        // Throws FileNotFoundException when the path is missing or cannot be opened. The returned
        // stream belongs to the caller, who must close it.
        return new FileInputStream(file);
    }
}
