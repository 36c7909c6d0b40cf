/*
 * Defers opening a DataSource until a call needs it. Every DataSource method goes through resolve,
 * which opens under lock and caches the result, and answers -1 or the fallback buffer while
 * opening keeps failing.
 */
package app.player;

import java.io.IOException;

import com.dropbox.core.DbxException;

public abstract class LazySource implements DataSource
{
	public Object lock = new Object ();
	public DataSource source = null;
	public byte [] fallbackBuffer;

	public abstract DataSource open () throws DbxException, IOException;

	/**
	 * A failed open is swallowed and returns null; the next call tries to open again. fallbackBuffer gives
	 * getBuffer and getBufferSize a 128-byte fallback.
	 */
	public final DataSource resolve ()
	{
		synchronized (lock)
		{
			if (source == null)
			{
				try
				{
					source = open ();
				}
				catch (Throwable e)
				{
					if (fallbackBuffer == null) fallbackBuffer = new byte [128];
				}
			}

			return source;
		}
	}

	@Override
	final public long seek (int mode, long offset)
	{
		DataSource resolved = resolve ();
		return resolved == null ? -1 : resolved.seek (mode, offset);
	}

	@Override
	final public byte [] getBuffer ()
	{
		DataSource resolved = resolve ();
		return resolved == null ? fallbackBuffer : resolved.getBuffer ();
	}

	@Override
	final public int getBufferSize ()
	{
		DataSource resolved = resolve ();
		return resolved == null ? fallbackBuffer.length : resolved.getBufferSize ();
	}

	@Override
	final public int read (int size)
	{
		DataSource resolved = resolve ();
		return resolved == null ? -1 : resolved.read (size);
	}

	@Override
	final public void close ()
	{
		// Closes only a source that is already open and never triggers an open; source stays
		// assigned, so resolve will not open again.
		synchronized (lock)
		{
			DataSource opened = source;
			if (opened != null) opened.close ();
		}
	}
}
