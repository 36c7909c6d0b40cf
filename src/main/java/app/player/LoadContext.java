package app.player;

/**
 * Track's constructor writes path classification flags here; source resolves paths that aren't
 * plain files, and base the relative entries of a playlist served over HTTP.
 */
public final class LoadContext
{
	public boolean isLocalFile;
	public boolean isRemote;

	public FileEntry source;
	public String base;
}
