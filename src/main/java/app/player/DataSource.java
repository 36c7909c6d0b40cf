/*
 * A reader alternates read and seek calls and takes the returned count of bytes from the start of
 * getBuffer; bytes past that count are stale.
 */
package app.player;

/**
 * A byte source the native decoder reads through Native's read and seek callbacks. Data is read
 * into the buffer returned by getBuffer, starting at index 0.
 */
public interface DataSource {
	/**
	 * Reads at most max bytes (and no more than the buffer holds) into getBuffer() from index 0.
	 * Returns the number of bytes read, or -1 at the end or on error.
	 */
	public int read(int max);

	/**
	 * whence 0 seeks from the start, 1 from the current position and 2 from the last byte
	 * (length - 1 + offset); 3 returns the length without moving (0 or less when unknown).
	 * Returns the new position, or -1 on failure.
	 */
	public long seek(int whence, long offset);

	public void close();

	/**
	 * ContentUriStream returns one array for its whole life, overwritten by each read.
	 */
	public byte[] getBuffer();

	/** The most bytes one read call returns. */
	public int getBufferSize();
}
