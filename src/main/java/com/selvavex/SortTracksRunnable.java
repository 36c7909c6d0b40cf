/*
 * Orders service.tracks by AlbumComparator. Each track is wrapped, the wrapper array is sorted by
 * its natural order, and the tracks are set back index by index. The track count must stay fixed
 * until the loop below finishes.
 */
package com.selvavex;

import app.player.ErrorLog;

import java.util.Arrays;

/**
 * sorts tracks in place through AlbumComparator wrappers
 */
public final class SortTracksRunnable implements Runnable {

  public final PlayerService service;

  public SortTracksRunnable(PlayerService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    int size = service.tracks.size();
    PlayerService.AlbumComparator[] array = new PlayerService.AlbumComparator[size];

    for (int i = 0; i < size; i++)
      array[i] = new PlayerService.AlbumComparator(service.tracks.get(i));

    try {
      Arrays.sort(array);
    } catch (Throwable e) {
      ErrorLog.log(e);
    }

    for (int i = 0; i < size; i++)
      service.tracks.set(i, array[i].track);
  }
}
