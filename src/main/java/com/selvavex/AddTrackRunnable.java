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
    SelvaVex.PlaylistAdapter adapter = selvaVex.playlistAdapter;
    Track song = item;
    adapter.items.add(song);
    // tracks of zero or negative length are listed but not added to the total duration
    if (song.getSeconds() > 0)
      selvaVex.totalDuration += song.getSeconds();
    selvaVex.playlistAdapter.notifyDataSetChanged();
    selvaVex.playlistView.invalidate();
  }
}
