/*
 * Packages the track list reversal as a Runnable; it takes no lock, so ordering against other
 * access to the list is up to the caller.
 */
package app.player;

import com.selvavex.PlayerService;

import java.util.Collections;

/**
 * Each run reverses service.tracks in place.
 */
final public class QueueReverser implements Runnable
{
	public final PlayerService service;

	public QueueReverser (PlayerService service)
	{
		this.service = service;
	}

	@Override
	final public void run ()
	{
		Collections.reverse (service.tracks);
	}
}
