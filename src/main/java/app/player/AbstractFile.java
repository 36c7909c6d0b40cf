package app.player;

/**
 * Defaults for FileEntry: no kept listing order and not deletable unless a subclass overrides them.
 */
public abstract class AbstractFile implements FileEntry
{
	@Override
	public boolean keepsOrder()
	{
		return false;
	}

	@Override
	public boolean delete()
	{
		return false;
	}
}
