/*
 * Runnable that asks the player to bind its playback service, passing index + 1 (so index 0
 * becomes 1) with flags false and true.
 */
package app.player;

import com.selvavex.SelvaVex;

public final class PlayIndexRunnable implements Runnable {
    public final SelvaVex player;
    public final int index;

    public PlayIndexRunnable(final SelvaVex player, final int index) {
        this.player = player;
        this.index = index;
    }

    @Override
    final public void run() {
        player.bindPlayerService(
            index + 1,
            false,
            true
        );
    }
}
