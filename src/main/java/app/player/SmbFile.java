package app.player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Properties;

public final class SmbFile extends AbstractFile {
	public String alias;
	public SmbSession session;
	public String path;
	public String url;

	public SmbFile() {
	}

	public SmbFile(String alias) {
		SourceConfig source = SourceRegistry.getSource(alias);
		this.url = "alias://" + alias;
		if (!this.url.endsWith("/")) {
			this.url = this.url + "/";
		}
		this.alias = alias;
		this.path = "/";
		if (source != null) {
			String base = "smb://" + source.host;
			if (!base.endsWith("/")) {
				base = base + "/";
			}
			this.session = new SmbSession(base, source, null);
		}
	}

	public static SmbFile fromUrl(String url, jcifs.CIFSContext context, boolean isDirectory) {
		SmbFile file;
		String fileUrl = url;
		if (isDirectory && !fileUrl.endsWith("/")) {
			fileUrl = fileUrl + "/";
		}
		String urlPart = fileUrl.substring(8);
		int endOffset = urlPart.indexOf('/');
		String host;

		String base;
		SourceConfig source;

		if (endOffset >= 0) {
			host = urlPart.substring(0, endOffset);
		} else {
			host = urlPart;
		}
		file = new SmbFile();
		source = SourceRegistry.getSource(host);
		file.url = fileUrl;
		file.alias = host;
		if (endOffset >= 0) {
			file.path = urlPart.substring(endOffset);
		} else {
			file.path = "/";
		}
		if (source != null) {
			base = "smb://" + source.host;
			if (endOffset >= 0) {
				base = base + file.path;
			}
			file.session = new SmbSession(base, source, context);
		}
		return file;
	}

	@Override
	public final InputStream openStream() throws IOException {
		// A file whose alias had no source has no session and cannot be read.
		if (this.session == null) {
			throw new IOException("file not found");
		}
		return new jcifs.smb.SmbFileInputStream(session.getSmbFile());
	}

	@Override
	public final String getParentLocation() {
		String folderPath;
		if (this.path.equals("/")) {
			return null;
		}
		if (this.path.endsWith("/")) {
			folderPath = this.path.substring(0, this.path.length() - 1);
		} else {
			folderPath = this.path;
		}
		return "alias://" + this.alias + folderPath.substring(0, folderPath.lastIndexOf("/"));
	}

	@Override
	public final FileEntry[] listFiles(final EntryFilter filter) throws jcifs.smb.SmbException {
		final ArrayList<FileEntry> result;



		result = new ArrayList<FileEntry>();
		// Without a session the result is an empty array.
		if (this.session != null) {
			// collects the accepted entries itself and rejects every entry for the listing
			jcifs.smb.SmbFileFilter listingFilter = new jcifs.smb.SmbFileFilter() {
				@Override
				public final boolean accept(jcifs.smb.SmbFile candidate) {
					try {
						// A callback exception is rethrown unchecked, because accept() cannot declare
						// it.
						SmbFile entry = fromUrl(url + candidate.getName(), session.context, candidate.isDirectory());
						if (filter.accept(entry)) {
							result.add(entry);
						}
						// Returning false keeps the library's own listing empty; matches are
						// gathered in result instead.
						return false;
					} catch (jcifs.smb.SmbException ex) {
						throw new RuntimeException(ex.getMessage());
					}
				}
			};
			jcifs.smb.SmbFile dir = session.getSmbFile();
			dir.listFiles(listingFilter);
		}
		return result.toArray(new FileEntry[0]);
	}

	@Override
	public final FileEntry getParentFile() {
		String parentUrl = this.getParentLocation();
		if (parentUrl == null) {
			return null;
		}
		return fromUrl(parentUrl, session == null ? null : session.context, true);
	}

	@Override
	public final boolean delete() {
		try {
			session.getSmbFile().delete();
			return true;
		} catch (Throwable th) {
			return false;
		}
	}

	@Override
	public final boolean isLeaf() {
		return !isDirectory();
	}

	@Override
	public final long lastModified() {
		try {
			// Any failure, including a missing session, gives 0.
			return session.getSmbFile().lastModified();
		} catch (Throwable th) {
			return 0;
		}
	}

	@Override
	public final String getName() {
		String name = new File(this.path).getName();
		// Trims one trailing slash from the name unless the name is a single character.
		return (!name.endsWith("/") || name.length() <= 1) ? name : name.substring(0, name.length() - 1);
	}

	@Override
	public final String getUrl() {
		return this.url;
	}

	@Override
	public final FileEntry getChild(String fileName) throws jcifs.smb.SmbException {
		jcifs.smb.SmbFile smbFile;
		// Only regular files are returned; a directory, or a name under an alias with no source,
		// gives null.
		SmbFile child = fromUrl(this.url + fileName, this.session == null ? null : this.session.context, false);
		if (child.session == null) {
			return null;
		}
		smbFile = child.session.getSmbFile();
		if (smbFile.isFile()) {
			return child;
		}
		return null;
	}

	@Override
	public final boolean isDirectory() {
		return this.path.endsWith("/");
	}

	public static final class SmbSession {
		public String url;
		public jcifs.CIFSContext context;
		public SourceConfig config;
		public Object lock = new Object();
		public jcifs.smb.SmbFile file = null;

		public SmbSession(String url, SourceConfig config, jcifs.CIFSContext context) {
			this.url = url;
			this.config = config;
			this.context = context;
		}

		/**
		 * Creates the library file on first use under the lock and caches it, so later calls share
		 * one object.
		 */
		public final jcifs.smb.SmbFile getSmbFile() {
			SourceConfig source;
			jcifs.smb.NtlmPasswordAuthenticator credentials;
			synchronized (lock) {
				if (this.file == null) {
					try {
						// Without a passed-in context, a new one is built that allows SMB1 up to
						// SMB 2.1 and logs in with the source's domain, user name and password;
						// checked failures are rethrown unchecked.
						if (this.context == null) {
							Properties props = new Properties();
							props.put("jcifs.smb.client.minVersion", "SMB1");
							props.put("jcifs.smb.client.maxVersion", "SMB210");
							props.put("jcifs.smb.client.strictResourceLifecycle", "false");
							jcifs.config.PropertyConfiguration propertyConfig = new jcifs.config.PropertyConfiguration(props);
							jcifs.context.BaseContext ctx = new jcifs.context.BaseContext(propertyConfig);
							source = this.config;
							credentials = new jcifs.smb.NtlmPasswordAuthenticator(source.domain, source.username, source.password);
							this.context = ctx.withCredentials(credentials);
						}
						this.file = new jcifs.smb.SmbFile(this.url, this.context);
					} catch (MalformedURLException | jcifs.CIFSException ex) {
						throw new RuntimeException(ex.getMessage());
					}
				}
				return this.file;
			}
		}
	}
}
