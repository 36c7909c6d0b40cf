/*
 * Caps reads at limit single-byte calls, then reports end of stream; close does nothing, so
 * closing a wrapping reader leaves the inner stream open.
 */
package app.player;

import java.io.IOException;
import java.io.InputStream;

final public class LimitedInputStream extends InputStream
{
	public InputStream stream;
	public int limit;
	public int count;

	public LimitedInputStream (InputStream stream, int limit)
	{
		this.count = 0;
		this.stream = stream;
		this.limit = limit;
	}

	@Override
	public final int read () throws IOException
	{
		int temp = count;
		if (temp == limit) return -1;
		count = temp + 1;

		return stream.read ();
	}

	@Override
	public final void close ()
	{
	}
}
