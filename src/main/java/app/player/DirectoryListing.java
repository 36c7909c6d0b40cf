/*
 * Holds the FileInfo entries of a listing; the list constructor keeps the passed list, and
 * lastModified and selectedIndex start at -1.
 */
package app.player;

import java.util.ArrayList;
import java.util.List;

public final class DirectoryListing {
    public List<FileInfo> entries;
    public long lastModified = -1;
    public int selectedIndex = -1;

    public DirectoryListing() {
        this.entries = new ArrayList<FileInfo>();
    }

    public DirectoryListing(ArrayList<FileInfo> entries) {
        this.entries = entries;
    }
}
