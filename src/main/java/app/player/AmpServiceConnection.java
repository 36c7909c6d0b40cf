/*
 * One-shot service connection: once the player service binds, it unbinds itself at once, stores
 * the service object taken from the binder on the player, and asks the player to sync using the
 * two flags given at construction.
 */
package app.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selvavex.SelvaVex;

public final class AmpServiceConnection implements ServiceConnection {
    public final boolean autoPlay;
    public final boolean keepPosition;
    public final SelvaVex player;

    public AmpServiceConnection(SelvaVex player, boolean autoPlay, boolean keepPosition) {
        this.player = player;
        this.autoPlay = autoPlay;
        this.keepPosition = keepPosition;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // An unbind failure is only logged, so the service is still stored and synced.
            this.player.unbindService(this);
        } catch (Throwable ex) {
            ErrorLog.log(ex);
        }
        this.player.playerService = ((PlayerBinder) service).service;
        this.player.syncWithService(this.autoPlay, this.keepPosition);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}
