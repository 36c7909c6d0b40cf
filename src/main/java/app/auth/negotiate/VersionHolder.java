/*
 * Holds one int version, read from the source on open and written back on close.
 */
package app.auth.negotiate;

import app.player.PlaylistReaderBase;

public final class VersionHolder extends PlaylistReaderBase {

	/**
	 * Stays 0 until open reads a value.
	 */
	public int version = 0;

	@Override
	public final void open(DataSource source) {
		version = source.readInt();
	}

	@Override
	public final void close(DataSource source) {
		source.writeInt(version);
	}
}
