/*
 * Shows the timer view with a given number of seconds and records the whole hours and leftover
 * minutes on the player.
 */
package app.player;

import android.view.View;

import com.selvavex.SelvaVex;

public final class TimeDisplayUpdater implements Runnable {
	public final int seconds;
	public final SelvaVex player;

	public TimeDisplayUpdater(SelvaVex player, int seconds) {
		this.player = player;
		this.seconds = seconds;
	}

	@Override
	public final void run() {
		try {
			SelvaVex.formatTime(player, player.timerView, seconds);
		} catch (Throwable ex) {
			ErrorLog.log(ex);
		}
		if (player.timerView.getVisibility() != View.VISIBLE) {
			player.timerView.setVisibility(View.VISIBLE);
		}
		// For 3725 seconds, 62 minutes give hours 1 and minutes 2.
		int totalMinutes = seconds / 60;
		player.timerHours = totalMinutes / 60;
		player.timerMinutes = totalMinutes % 60;
	}
}
