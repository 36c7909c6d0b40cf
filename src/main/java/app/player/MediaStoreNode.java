package app.player;

import android.content.ContentResolver;

import java.io.InputStream;

/**
 * Base for media-store folders: always a directory, with exists false, length 0, and no stream.
 */
public abstract class MediaStoreNode
extends AbstractFile {
    public ContentResolver resolver;

    public MediaStoreNode() {
    }

    @Override
    public final boolean exists() {
        return false;
    }

    /**
     * Path lookup never resolves under these nodes; listFiles is the way down.
     */
    @Override
    public final FileEntry getChild(String string) {
        return null;
    }

    @Override
    public final long getLength() {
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
