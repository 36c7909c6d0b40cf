/*
 * Wraps a java.io.File as a FileEntry and maps listing, parent and child lookup, streaming and
 * deletion onto plain File calls. Each constructor first tries to canonicalize the path and keeps
 * the path as given if that throws. lastModified and delete turn any exception into 0 or false.
 */
package app.player;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public final class LocalFile extends AbstractFile
{
	public File file;

	public LocalFile(File file)
	{
		try
		{
			file = file.getCanonicalFile();
		}
		catch (Throwable e)
		{
		}
		this.file = file;
	}

	@Override
	public FileEntry[] listFiles(EntryFilter filter)
	{
		final ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		// The FileFilter is only a callback here: it wraps and filters each entry itself and
		// returns false, so File.listFiles builds no array of its own. If the directory cannot be
		// read, the callback never runs and the result is empty.
		file.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				LocalFile entry = new LocalFile(file);
				if (filter.accept(entry))
				{
					files.add(entry);
				}
				return false;
			}
		});
		return files.toArray(new FileEntry[0]);
	}

	@Override
	public FileEntry getParentFile()
	{
		File f = file.getParentFile();
		if (f == null)
			return null;
		return new LocalFile(f);
	}

	@Override
	public FileEntry getChild(String name)
	{
		// Only regular files are returned, so the name of a subdirectory yields null.
		File child = new File(file.getPath() + "/" + name);
		if (child.isFile())
		{
			return new LocalFile(child);
		}
		else
		{
			return null;
		}
	}

	public LocalFile(String path)
	{
		super();
		File file = new File(path);
		try
		{
			file = file.getCanonicalFile();
		}
		catch (Throwable e)
		{
		}
		this.file = file;
	}

	public LocalFile(String path, boolean defaultIfNotExists)
	{
		this(path);
		// Falls back to the canonical working directory whenever the path is not an existing
		// directory, for example when a saved folder has been removed.
		if (defaultIfNotExists && !file.isDirectory())
		{
			File dir = new File(".");
			try
			{
				dir = dir.getCanonicalFile();
			}
			catch (Throwable e)
			{
			}
			file = dir;
		}
	}

	@Override
	public InputStream openStream() throws FileNotFoundException
	{
		return new FileInputStream(file);
	}

	@Override
	public String getParentLocation()
	{
		return file.getParent();
	}

	@Override
	public boolean isLeaf()
	{
		return file.isFile();
	}

	@Override
	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	@Override
	public String getUrl()
	{
		// The URL is the canonical path when canonicalization succeeded.
		return file.getPath();
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Throwable e)
		{
			return 0;
		}
	}

	@Override
	public boolean delete()
	{
		try
		{
			return file.delete();
		}
		catch (Throwable e)
		{
			return false;
		}
	}
}
