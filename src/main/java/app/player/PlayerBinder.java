/*
 * Binder that hands bound clients the PlayerService it was built with.
 */
package app.player;

import android.os.Binder;

import com.selvavex.PlayerService;

final public class PlayerBinder extends Binder
{
	public PlayerService service;
	public PlayerBinder (PlayerService service) { this.service = service; }
}
