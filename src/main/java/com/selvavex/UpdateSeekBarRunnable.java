/*
 * Refreshes the play-time label and the seek bar for the track at the adapter's current index. The
 * bar is enabled only when that track exists, has tags and has a positive known duration;
 * otherwise the bar is zeroed and disabled and the label is dimmed to 0.75 alpha.
 */
package com.selvavex;

import app.player.Track;

public final class UpdateSeekBarRunnable implements Runnable {

  public final SelvaVex selvaVex;
  public final int duration;
  public final int progress;

  public UpdateSeekBarRunnable(SelvaVex selvaVex, int duration, int progress) {
    this.selvaVex = selvaVex;
    this.duration = duration;
    this.progress = progress;
  }

  @Override
  public final void run() {
    int tempDuration = duration;

    SelvaVex.formatTime(selvaVex, selvaVex.playTime, progress);

    int currentIndex = selvaVex.playlistAdapter.currentIndex;
    int size = selvaVex.playlistAdapter.getCount();

    // An index at or past the end of the adapter leaves song null, which leads to the disabled
    // branch.
    Track song = null;
    if (currentIndex < size)
      song = selvaVex.playlistAdapter.getItem(currentIndex);

    // falls back to the track's own duration when none is given
    if (tempDuration < 0 && song != null && song.hasTags())
      tempDuration = song.getSeconds();

    if (song != null && song.hasTags() && tempDuration > 0) {
      selvaVex.seekBar.setMax(tempDuration);
      // Progress is clamped to the range 0 to duration. For example, a duration of -1 with a
      // 200-second track and progress 250 sets max to 200 and progress to 200, while progress -5
      // gives 0.
      int pos = 0;
      if (progress < 0)
        pos = 0;
      else if (progress <= tempDuration)
        pos = progress;
      else
        pos = tempDuration;
      selvaVex.seekBar.setProgress(pos);
      selvaVex.seekBar.setEnabled(true);
      selvaVex.playTime.setAlpha(1.0f);
      selvaVex.playTime.setEnabled(true);
    } else {
      selvaVex.seekBar.setProgress(0);
      selvaVex.seekBar.setEnabled(false);
      selvaVex.playTime.setAlpha(0.75f);
      selvaVex.playTime.setEnabled(false);
    }
  }
}
