package com.selvavex;

import app.player.FileEntry;
import app.player.FileFilter2;
import app.player.LocalFile2;
import app.player.MediaStoreNode;

// collects the entries into the listing, skipping hidden ones unless they are shown
public final class DirFilter implements FileFilter2 {

  public final DirList.ListingTask owner;

  public DirFilter(DirList.ListingTask owner) {
    this.owner = owner;
  }

  @Override
  public final boolean accept(FileEntry file) {
    // media store and local entries are always kept; for others, hidden means the path starts with
    // a dot
    if (file instanceof MediaStoreNode || file instanceof LocalFile2 || owner.showHidden
        || !file.getPath().startsWith("."))
      owner.results.add(new DirList.SortableEntry(file));
    // always false: entries go into owner.results instead
    return false;
  }
}
