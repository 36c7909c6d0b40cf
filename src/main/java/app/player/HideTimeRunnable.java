package app.player;

import android.view.View;

import com.selvavex.SelvaVex;

public final class HideTimeRunnable implements Runnable {
	public final SelvaVex player;

	public HideTimeRunnable(SelvaVex player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// TimeDisplayUpdater never writes -1 into timerHours for non-negative seconds.
		player.timerView.setVisibility(View.GONE);
		player.timerHours = -1;
	}
}
