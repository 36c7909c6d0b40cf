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

	/**
	 * The session exists only when the alias is registered. Otherwise it stays null and openStream
	 * throws.
	 */
	public SmbFile(String alias) {
		SourceConfig source = SourceRegistry.getSource(alias);
		this.url = android.support.v4.accessibilityservice.a_2.s("alias://", alias);
		if (!this.url.endsWith("/")) {
			this.url = android.support.v4.accessibilityservice.a_2.w(new StringBuilder(), this.url, "/");
		}
		this.alias = alias;
		this.path = "/";
		if (source != null) {
			String base = android.support.v4.accessibilityservice.a_2.z("smb://").append(source.host).toString();
			if (!base.endsWith("/")) {
				base = android.support.v4.accessibilityservice.a_2.s(base, "/");
			}
			// A null context here makes getSmbFile build its own from the source credentials.
			this.session = new SmbSession(base, source, null);
		}
	}

	public static SmbFile fromUrl(String url, x.b_2 context, boolean isDirectory) {
		SmbFile file;
		boolean isDir = isDirectory;
		String url2 = url;
		// Directory URLs are forced to end with '/', which is what isDirectory tests.
		if (isDir && !url2.endsWith("/")) {
			url2 = android.support.v4.accessibilityservice.a_2.s(url2, "/");
		}
		String urlPart = url2.substring(8);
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
		file.url = url2;
		file.alias = host;
		if (endOffset >= 0) {
			file.path = urlPart.substring(endOffset);
		} else {
			file.path = "/";
		}
		if (source != null) {
			base = android.support.v4.accessibilityservice.a_2.z("smb://").append(source.host).toString();
			if (endOffset >= 0) {
				base = android.support.v4.accessibilityservice.a_2.z(base).append(file.path).toString();
			}
			file.session = new SmbSession(base, source, context);
		}
		return file;
	}

	@Override
	public final InputStream openStream() throws IOException {
		if (this.session == null) {
			throw new IOException("file not found");
		}
		return new z0.e0_2(session.getSmbFile());
	}

	@Override
	public final String getName2() {
		String folderPath;
		// The root has no parent.
		if (this.path.equals("/")) {
			return null;
		}
		// For "/music/sub/", the trailing slash is dropped and the prefix up to the last '/' is
		// kept, which gives "/music".
		if (this.path.endsWith("/")) {
			folderPath = this.path.substring(0, this.path.length() - 1);
		} else {
			folderPath = this.path;
		}
		return android.support.v4.accessibilityservice.a_2.w(android.support.v4.accessibilityservice.a_2.z("alias://"), this.alias, folderPath.substring(0, folderPath.lastIndexOf("/")));
	}

	@Override
	public final FileEntry[] listFiles(final FileFilter2 filter) throws z0.a0_2 {
		final ArrayList result;



		result = new ArrayList<FileEntry>();
		if (this.session != null) {
			// collects the accepted entries itself and rejects every entry for the listing
			z0.c0_2 listingFilter = new z0.c0_2() {
				@Override
				public final boolean a(z0.b0_2 candidate) {
					try {
						// A callback exception is rethrown unchecked, because a() cannot declare
						// it.
						SmbFile e = fromUrl(url + candidate.h(), session.context, candidate.j.n() || (candidate.g() && (candidate.b & 0x10) == 16));
						if (filter.accept(e)) {
							result.add(e);
						}
						return false;
					} catch (z0.a0_2 ex) {
						throw new RuntimeException(ex.getMessage());
					}
				}
			};
			z0.b0_2 dir = session.getSmbFile();
			try (x.e_2 entries = z0.z_2.b(dir, null, new z0.z_2.a_2(listingFilter))) {
				ArrayList<z0.b0_2> files = new ArrayList<>();
				while (entries.hasNext()) {
					try (x.s_2 entry = (x.s_2) entries.next()) {
						if (entry instanceof z0.b0_2) {
							files.add((z0.b0_2) entry);
						}
					}
				}
				files.toArray(new z0.b0_2[files.size()]);
			} catch (x.c_2 ex) {
				throw z0.a0_2.c(ex);
			}
		}
		// Only entries accepted by the filter are returned. Without a session, the result is
		// empty.
		return (FileEntry[]) result.toArray(new FileEntry[0]);
	}

	@Override
	public final FileEntry getParentFile() {
		String str = this.getName2();
		if (str == null) {
			return null;
		}
		// isDirectory true forces the parent URL to end with '/'.
		return fromUrl(str, session.context, true);
	}

	@Override
	public final boolean delete() {
		try {
			// Any failure, including a missing session, is reported as false.
			session.getSmbFile().delete();
			return true;
		} catch (Throwable th) {
			return false;
		}
	}

	@Override
	public final boolean exists() {
		return !isDirectory();
	}

	@Override
	public final long getLength() {
		try {
			// Any failure, including a missing session, gives length 0.
			return session.getSmbFile().k();
		} catch (Throwable th) {
			return 0;
		}
	}

	@Override
	public final String getPath() {
		// For "/music/a.mp3", this gives "a.mp3".
		String name = new File(this.path).getName();
		return (!name.endsWith("/") || name.length() <= 1) ? name : name.substring(0, name.length() - 1);
	}

	@Override
	public final String getUrl() {
		return this.url;
	}

	@Override
	public final FileEntry getChild(String fileName) throws z0.a0_2 {
		z0.b0_2 smbFile;
		// isDirectory false keeps the name without a trailing slash. The result is null when the
		// alias has no registered source.
		SmbFile module = fromUrl(this.url + fileName, this.session.context, false);
		if (module.session == null) {
			return null;
		}
		smbFile = module.session.getSmbFile();
		if (!smbFile.j.n()) {
			smbFile.g();
			if ((smbFile.b & 0x10) == 0) {
				return module;
			}
		}
		return null;
	}

	@Override
	public final boolean isDirectory() {
		return this.path.endsWith("/");
	}

	public static final class SmbSession {
		public String url;
		public x.b_2 context;
		public SourceConfig config;
		public Object lock = new Object();
		public z0.b0_2 file = null;

		public SmbSession(String url, SourceConfig config, x.b_2 context) {
			this.url = url;
			this.config = config;
			this.context = context;
		}

		public final z0.b0_2 getSmbFile() {
			SourceConfig source;
			z0.r_2 credentials;
			// The handle is created once and shared. The lock keeps concurrent callers from
			// creating two.
			synchronized (lock) {
				if (this.file == null) {
					try {
						// Without a supplied context, one is built from the source's domain,
						// username and password, with jcifs limited to SMB1 through SMB210.
						if (this.context == null) {
							Properties props = new Properties();
							props.put("jcifs.smb.client.minVersion", x.l_2.SMB1);
							props.put("jcifs.smb.client.maxVersion", x.l_2.SMB210);
							props.put("jcifs.smb.client.strictResourceLifecycle", Boolean.FALSE);
							y.b_2 config = new y.b_2(props);
							z.b_2 ctx = new z.b_2(config);
							source = this.config;
							credentials = new z0.r_2(source.domain, source.username, source.password);
							this.context = new z.c_2(ctx, credentials);
						}
						this.file = new z0.b0_2(this.url, this.context);
					} catch (MalformedURLException | x.c_2 ex) {
						// The handle stays null on failure, so the next call retries.
						throw new RuntimeException(ex.getMessage());
					}
				}
				return this.file;
			}
		}
	}
}
