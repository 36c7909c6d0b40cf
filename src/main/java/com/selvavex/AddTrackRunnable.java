/*
 * Appends one track to the playlist adapter and adds its length to the running totalDuration only
 * when that length is positive. It then refreshes the adapter and redraws the list view.
 */
package com.selvavex;

import app.player.Track;

public final class AddTrackRunnable implements Runnable {

  public final SelvaVex selvaVex;
  public final Track item;

  public AddTrackRunnable(SelvaVex selvaVex, Track item) {
    this.selvaVex = selvaVex;
    this.item = item;
  }

  @Override
  public final void run() {
    selvaVex.playlistAdapter.items.add(item);
    if (item.getSeconds() > 0)
      selvaVex.totalDuration += item.getSeconds();
    selvaVex.playlistAdapter.notifyDataSetChanged();
    selvaVex.playlistView.invalidate();
  }
}
