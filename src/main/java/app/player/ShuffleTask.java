/*
 * Reorders service.tracks in place with Collections.shuffle, drawing from service.random, so the
 * same generator state and list size always give the same order.
 */
package app.player;

import com.selvavex.PlayerService;

import java.util.Collections;

/**
 * Each run shuffles service.tracks in place with the service's random generator. runOnSubset swaps
 * tracks for the range to sort, so only that range moves.
 */
final public class ShuffleTask implements Runnable
{
	public final PlayerService service;

	public ShuffleTask (PlayerService service)
	{
		this.service = service;
	}

	@Override
	final public void run ()
	{
		Collections.shuffle (service.tracks, service.random);
	}
}
