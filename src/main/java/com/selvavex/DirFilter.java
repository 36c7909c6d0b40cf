package com.selvavex;

import app.player.FileEntry;
import app.player.EntryFilter;
import app.player.MediaStoreFile;
import app.player.MediaStoreNode;

// collects the entries into the listing, skipping hidden ones unless they are shown
public final class DirFilter implements EntryFilter {

  public final DirList.ListingTask owner;

  public DirFilter(DirList.ListingTask owner) {
    this.owner = owner;
  }

  @Override
  public final boolean accept(FileEntry file) {
    // media store and local entries are always kept; for others, hidden means the path starts with
    // a dot
    if (file instanceof MediaStoreNode || file instanceof MediaStoreFile || owner.showHidden
        || !file.getName().startsWith("."))
      owner.results.add(new DirList.SortableEntry(file));
    // always false: entries go into owner.results instead
    return false;
  }
}
