/*
 * Follows the same wrap, sort and write-back sequence as the other sort runnables, but each
 * ArtistComparator also receives the service and its prefs. If Arrays.sort throws, the error is
 * logged and the array is still written back in whatever order it reached.
 */
package com.selvavex;

import app.player.ErrorLog;

import java.util.Arrays;

/**
 * sorts tracks in place through ArtistComparator wrappers built with service.prefs
 */
public final class SortGroupsRunnable implements Runnable {

  public final PlayerService service;

  public SortGroupsRunnable(PlayerService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    int size = service.tracks.size();
    PlayerService.ArtistComparator[] array = new PlayerService.ArtistComparator[size];

    for (int i = 0; i < size; i++)
      array[i] = new PlayerService.ArtistComparator(service, service.tracks.get(i), service.prefs);

    try {
      Arrays.sort(array);
    } catch (Throwable e) {
      ErrorLog.log(e);
    }

    for (int i = 0; i < size; i++)
      service.tracks.set(i, array[i].track);
  }
}
