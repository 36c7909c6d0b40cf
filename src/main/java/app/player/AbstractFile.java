package app.player;

/**
 * Defaults for FileEntry: not a file and not deletable unless a subclass overrides them.
 */
public abstract class AbstractFile implements FileEntry
{
	@Override
	public boolean isFile()
	{
		return false;
	}

	@Override
	public boolean delete()
	{
		return false;
	}
}
