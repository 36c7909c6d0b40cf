package app.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public final class MediaAlbum extends MediaStoreNode
{
	/** The album name. */
	public String albumName;

	/** The album key. */
	public String albumKey;

	/**
	 * Creates a root album container node.
	 * 
	 * @param cr
	 *        the content resolver
	 */
	public MediaAlbum(ContentResolver cr)
	{
		super();
		this.resolver = cr;
	}

	/**
	 * Creates a single album container node.
	 * 
	 * @param cr
	 *        the content resolver
	 * @param caption
	 *        the display name
	 * @param id
	 *        the album key
	 */
	public MediaAlbum(ContentResolver cr, String caption, String id)
	{
		this(cr);
		this.albumName = caption;
		this.albumKey = id;
	}

	@Override
	public FileEntry[] listFiles(EntryFilter filter)
	{
		ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		try
		{
			if (albumKey == null)
			{
				String[] columns = new String[]
				{ MediaStore.Audio.AlbumColumns.ALBUM,
				  MediaStore.Audio.AlbumColumns.ALBUM_KEY,
				  MediaStore.Audio.AlbumColumns.ARTIST };
				// Rows are read by index 0, 1 and 2, in the order of the columns array above.
				Cursor cur = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, null);
				if (cur != null)
				{
					try
					{
						while (cur.moveToNext())
						{
							String album = cur.getString(0);
							String key = cur.getString(1);
							String artist = cur.getString(2);
							if (album != null && key != null)
							{
								// The artist is added only when GenreFolder.isKnownName accepts
								// it, so album "A" by artist "B" is shown as "A  by  B".
								if (GenreFolder.isKnownName(artist))
								{
									album += "  by  " + artist;
								}
								// The display name, which may include the artist, becomes the
								// child's albumName. The raw ALBUM_KEY is kept so the track query
								// can match on it.
								MediaAlbum file = new MediaAlbum(resolver, album, key);
								if (filter.accept(file))
								{
									files.add(file);
								}
							}
						}
					}
					finally
					{
						cur.close();
					}
				}
			}
			else
			{
				String[] columns = new String[]
				{ MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA };
				// Keeps only rows flagged as music in this album. The key is passed as a bound
				// selection argument, and rows are sorted by TRACK.
				Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "is_music != 0 AND " + MediaStore.Audio.Media.ALBUM_KEY + " = ?", new String[]
				{ albumKey }, MediaStore.Audio.Media.TRACK);
				if (cur != null)
				{
					try
					{
						while (cur.moveToNext())
						{
							String title = cur.getString(0);
							String path = cur.getString(1);
							// Rows without a file path are skipped; the title may be null.
							if (path != null)
							{
								StringBuilder sb = new StringBuilder();
								sb.append("album://");
								sb.append(albumName);
								MediaStoreFile file = new MediaStoreFile(path, title, this, sb.toString());
								if (filter.accept(file))
								{
									files.add(file);
								}
							}
						}
					}
					finally
					{
						cur.close();
					}
				}
			}
		}
		catch (Throwable e)
		{
			ErrorLog.log(e);
		}
		return files.toArray(new FileEntry[0]);
	}

	@Override
	public boolean keepsOrder()
	{
		// Only album nodes report a kept order, so their track-number order holds; the root album
		// list reports no kept order.
		return albumKey != null;
	}

	@Override
	public String getParentLocation()
	{
		// The root node has no parent location, and neither getParentFile nor getParentLocation
		// goes above it.
		if (albumName == null)
			return null;
		return "album://";
	}

	@Override
	public FileEntry getParentFile()
	{
		if (albumName == null)
			return null;
		return new MediaAlbum(resolver);
	}

	@Override
	public String getName()
	{
		return albumName == null ? "" : albumName;
	}

	@Override
	public String getUrl()
	{
		if (albumName == null)
		{
			return "album://";
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append("album://");
			sb.append(StringCipher.textToHex(albumName));
			sb.append("/");
			sb.append(StringCipher.textToHex(albumKey));
			return sb.toString();
		}
	}
}
