/*
 * Copies service.tracks into an array of comparator wrappers, sorts that array, then writes each
 * wrapper's track back to the same index, so the list keeps its size and identity. size is read
 * once, so the list must not change length while this runs.
 */
package com.selvavex;

import app.player.ErrorLog;

import java.util.Arrays;

/**
 * sorts tracks in place through TitleComparator wrappers; useAlbumArtist is passed to each one
 */
public final class SortByFlagRunnable implements Runnable {

  public final PlayerService service;
  public final boolean useAlbumArtist;

  public SortByFlagRunnable(PlayerService service, boolean useAlbumArtist) {
    this.service = service;
    this.useAlbumArtist = useAlbumArtist;
  }

  @Override
  public final void run() {
    int size = service.tracks.size();
    PlayerService.TitleComparator[] array = new PlayerService.TitleComparator[size];

    for (int i = 0; i < size; i++)
      array[i] = new PlayerService.TitleComparator(service.tracks.get(i), useAlbumArtist);

    try {
      // A ClassCastException or a compareTo that breaks its contract surfaces here and is only
      // logged; the write-back below still runs.
      Arrays.sort(array);
    } catch (Throwable e) {
      ErrorLog.log(e);
    }

    for (int i = 0; i < size; i++)
      service.tracks.set(i, array[i].track);
  }
}
