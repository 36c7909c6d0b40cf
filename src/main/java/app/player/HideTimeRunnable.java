package app.player;

import com.selvavex.SelvaVex;

public final class HideTimeRunnable implements Runnable {
	public final SelvaVex player;

	public HideTimeRunnable(SelvaVex player2) {
		player = player2;
	}

	@Override
	public final void run() {
		// 8 is View.GONE. TimeDisplayUpdater never writes -1 into timerHours for non-negative
		// seconds.
		player.timerView.setVisibility(8);
		player.timerHours = -1;
	}
}
