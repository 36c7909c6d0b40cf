package app.player;

import java.io.IOException;

import com.dropbox.core.DbxException;

/**
 * Defers opening the real source until the first call that needs it.
 */
public abstract class LazySource implements DataSource
{
	public Object lock = new Object ();
	public DataSource source = null;
	public byte [] tmp;

	public abstract DataSource open () throws DbxException, IOException;

	/**
	 * A failed open is swallowed and returns null; the next call tries to open again. tmp gives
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
					if (tmp == null) tmp = new byte [128];
				}
			}

			return source;
		}
	}

	@Override
	final public long seek (int mode, long offset)
	{
		DataSource temp = resolve ();
		return temp == null ? -1 : temp.seek (mode, offset);
	}

	@Override
	final public byte [] getBuffer ()
	{
		DataSource temp = resolve ();
		return temp == null ? tmp : temp.getBuffer ();
	}

	@Override
	final public int getBufferSize ()
	{
		DataSource temp = resolve ();
		return temp == null ? tmp.length : temp.getBufferSize ();
	}

	@Override
	final public int read (int size)
	{
		DataSource temp = resolve ();
		return temp == null ? -1 : temp.read (size);
	}

	@Override
	final public void close ()
	{
		// Closes only a source that was already opened; it never opens one just to close it.
		synchronized (lock)
		{
			DataSource temp = source;
			if (temp != null) temp.close ();
		}
	}
}
