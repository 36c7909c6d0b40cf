/*
 * Adds the track's duration, when positive, to the player's running totalDuration, then passes the
 * player, playingTime and the new total to SelvaVex.formatTime.
 */
package app.player;

import com.selvavex.SelvaVex;

public final class TrackChangedRunnable implements Runnable {
	public final Track item;
	public final SelvaVex player;

	public TrackChangedRunnable(SelvaVex player, Track entry) {
		this.player = player;
		item = entry;
	}

	@Override
	public final void run() {
		// Zero or negative durations leave the running total unchanged.
		if (item.getSeconds() > 0) {
			player.totalDuration = item.getSeconds() + player.totalDuration;
			SelvaVex.formatTime(player, player.playingTime, player.totalDuration);
		}
	}
}
