package app.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A single local file with no children. It always reports itself as an existing non-directory.
 */
public final class LocalFile2 extends AbstractFile {

    public File file;
    public String name;
    public FileEntry parent;
    public String url;

    public LocalFile2(String p, String n, FileEntry e, String u) {
        file = new File(p);
        name = n;
        parent = e;
        url = u;

        if (name != null) {
            name = name.trim();
        }

        // A null or blank name falls back to the file's own name.
        if (name == null || name.length() == 0) {
            name = file.getName();
        }
    }

    @Override
    public final FileEntry[] listFiles(final FileFilter2 f) {
        return new FileEntry[0];
    }

    @Override
    public final String getUrl() {
        return file.getPath();
    }

    @Override
    public final String getName2() {
        return url;
    }

    @Override
    public final String getPath() {
        return name;
    }

    @Override
    public final long getLength() {
        try {
            // Returns the last-modified time, which is 0 when the file is missing or unreadable.
            return file.lastModified();
        } catch (Throwable e) {
            return 0L;
        }
    }

    @Override
    public final boolean exists() {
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
        return null;
    }

    @Override
    public final InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
