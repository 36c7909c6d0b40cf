package app.player;

import android.content.ContentResolver;

import java.io.InputStream;

/**
 * Base for media-store folders: always a directory, with isLeaf false, lastModified 0, and no stream.
 */
public abstract class MediaStoreNode
extends AbstractFile {
    public ContentResolver resolver;

    public MediaStoreNode() {
    }

    @Override
    public final boolean isLeaf() {
        return false;
    }

    /**
     * Path lookup never resolves under these nodes; listFiles is the way down.
     */
    @Override
    public final FileEntry getChild(String name) {
        return null;
    }

    @Override
    public final long lastModified() {
        return 0;
    }

    @Override
    public final boolean isDirectory() {
        return true;
    }

    @Override
    public final InputStream openStream() {
        return null;
    }
}
