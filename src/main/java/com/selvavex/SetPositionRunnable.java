/*
 * Moves the playlist highlight to the given position and always redraws the list. It scrolls only
 * when the index actually changed and no drag is in progress.
 */
package com.selvavex;

import app.player.MediaUtils;

// sets current list position and scrolls to it
public final class SetPositionRunnable implements Runnable {

  public final SelvaVex selvaVex;
  public final int position;

  public SetPositionRunnable(SelvaVex selvaVex, int position) {
    this.selvaVex = selvaVex;
    this.position = position;
  }

  @Override
  public final void run() {
    SelvaVex.PlaylistAdapter adapter = selvaVex.playlistAdapter;

    int oldIndex = adapter.currentIndex;
    int newIndex = position;
    // Computed before currentIndex is overwritten. For example, moving from 3 to 3 still redraws
    // but skips the scroll.
    boolean update = (oldIndex != newIndex);

    adapter.currentIndex = newIndex;
    adapter.notifyDataSetChanged();
    selvaVex.playlistView.invalidate();

    if (update && !selvaVex.dragging)
      MediaUtils.scrollToPosition(selvaVex.playlistView, selvaVex.playlistAdapter.currentIndex, selvaVex.preferences, false);
  }
}
