package app.player;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class WebDavFile extends AbstractFile
{
	/**
	 * Shared client adapter.
	 */
	public static DefaultHttpClient sharedClient = null;

	/**
	 * The client adapter.
	 */
	public DefaultHttpClient client;

	/**
	 * Full URL of this file.
	 */
	public String url;

	/**
	 * Alias name.
	 */
	public String alias;

	/**
	 * Base URL.
	 */
	public String baseUrl;

	/**
	 * The path in the store.
	 */
	public String path;

	/**
	 * True if the file properties have been fetched yet.
	 */
	public boolean fetched = false;

	/**
	 * Cached length
	 */
	public long contentLength = -1;


	/**
	 * Set by fetchProperties once a PROPFIND reply has been parsed. lastModified() checks it, so a
	 * successful fetch happens at most once.
	 */
	public boolean propsLoaded = false;

	/**
	 * Milliseconds parsed from getlastmodified; 0 until loaded, or if the server sent no date.
	 */
	public long lastModified = 0;

	/**
	 * Creates a HTTP/DAV file instance.
	 *
	 * @param client
	 *        the HTTP client adapter or null to use the shared one
	 * @param alias
	 *        the alias name
	 * @param path
	 *        the path
	 * @param url
	 *        the full URL or null to build it from the base URL and the path
	 */
	public WebDavFile(DefaultHttpClient client, String alias, String path, String url)
	{
		super();
		this.alias = alias;
		this.path = path;
		// An unknown alias returns early and leaves url, baseUrl and client null.
		SourceConfig config = SourceRegistry.getSource(alias);
		if (config == null)
			return;
		baseUrl = config.host;
		if (baseUrl.endsWith("/"))
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		if (url == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(baseUrl);
			sb.append(path);
			url = sb.toString();
		}
		this.url = url;
		
		boolean isHttp;
		// Any other scheme also returns early with client null, although url has already been set.
		if (url.startsWith("http://"))
			isHttp = true;
		else if (url.startsWith("https://"))
			isHttp = false;
		else
			// cannot create client adapter for this URL
			return;

		// getParentFile and getChild pass the client of an existing entry, so credentials are
		// registered only when the caller passes null.
		if (client == null)
		{
			// register the credentials with the shared client
			String userName = config.username;
			if (userName == null)
				userName = "";
			String password = config.password;
			if (password == null)
				password = "";
			String domain = config.domain;
			if (domain == null)
				domain = "";
			// Holding LOCK covers the lazy creation in getClient and the provider update, so
			// constructors running at once share one client and one provider.
			synchronized (LOCK)
			{
				client = WebDavFile.getClient();
				CredentialsProvider provider;
				// getCredentialsProvider creates the provider on first use, under the client's lock.
				provider = client.getCredentialsProvider();
				if (provider == null)
				{
					provider = new BasicCredentialsProvider();
					synchronized (client)
					{
						client.setCredentialsProvider(provider);
					}
				}
				int defaultPort;
				int p;
				if (isHttp)
				{
					p = 7;
					defaultPort = 80;
				}
				else
				{
					p = 8;
					defaultPort = 443;
				}
				String hostName = url.substring(p);
				int end = hostName.indexOf("/");
				if (end >= 0)
				{
					hostName = hostName.substring(0, end);
				}
				int portNum = defaultPort;
				String[] part = hostName.split(":", 2);
				if (part.length == 2)
				{
					hostName = part[0];
					try
					{
						// A port that cannot be parsed is logged, and the default port is kept.
						portNum = Integer.parseInt(part[1]);
					}
					catch (Throwable e)
					{
						ErrorLog.log(e);
					}
				}

				// The null realm and scheme scope the credentials to this host and port for any
				// realm. NTCredentials carries the user, password and domain, with no workstation.
				AuthScope authScope = new AuthScope(hostName, portNum, null, null);
				NTCredentials credentials = new NTCredentials(userName, password, null, domain);
				provider.setCredentials(authScope, credentials);
			}
		}
		this.client = client;
	}

	/**
	 * Creates a HTTP/DAV adapter from an address constructed from an address
	 * string.
	 *
	 * @param url
	 *        the URL
	 * @return the file
	 */
	public static WebDavFile fromUrl(String url)
	{
		String address = url.substring(8);
		int p = address.indexOf('/');
		if (p < 0)
		{
			return new WebDavFile(address);
		}
		else
		{
			String alias = address.substring(0, p);
			String path = address.substring(p);
			return new WebDavFile(null, alias, path, null);
		}
	}

	/**
	 * The RFC 1123 date form used in HTTP headers; fetchProperties hands it to
	 * DateUtils.parseDate.
	 */
	public static final String[] DATE_PATTERNS =
	{
	"EEE, dd MMM yyyy HH:mm:ss zzz"
	};

	/**
	 * Creates the root of an alias.
	 *
	 * @param name
	 *        the alias name
	 */
	public WebDavFile(String name)
	{
		this(null, name, "/", null);
	}

	@Override
	public boolean isLeaf()
	{
		// No request is made: leaf status depends only on whether the path ends in a slash.
		return !this.isDirectory();
	}

	@Override
	public String getParentLocation()
	{
		// getParentPath returns null for the root and for unresolved entries, so neither has a
		// parent location.
		String parent = this.getParentPath();
		if (parent == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append("alias://");
		sb.append(alias);
		sb.append(parent);
		return sb.toString();
	}

	@Override
	public boolean isDirectory()
	{
		// MultiStatusParser adds or removes the trailing slash on each child's path according to
		// its collection flag, which keeps this check consistent.
		return path.endsWith("/");
	}

	@Override
	public FileEntry[] listFiles(EntryFilter filter) throws IOException
	{
		ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		DefaultHttpClient client = this.client;
		// Unresolved entries return an empty list instead of throwing.
		if (client == null)
		{
			return files.toArray(new FileEntry[0]);
		}
		try
		{
			PropfindRequest request = new PropfindRequest();
			// Depth 1 returns this resource and its direct children; the parser drops the response
			// for this path itself.
			request.setHeader("Depth", "1");
			request.setHeader("Content-Type", "application/xml");
			request.setURI(toUri());
			HttpEntity entity = client.execute(request).getEntity();
			BufferedInputStream stream = new BufferedInputStream(entity.getContent());
			try
			{
				MultiStatusParser parser = new MultiStatusParser(stream, files, filter);
				parser.parse();
			}
			finally
			{
				stream.close();
			}
			return files.toArray(new FileEntry[0]);
		}
		catch (Throwable e)
		{
			// Any failure, whether from HTTP or XML parsing, becomes an IOException that carries
			// only the message.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public long lastModified()
	{
		if (client == null)
			return 0;
		// After a failed fetch propsLoaded stays false, so every call retries and returns 0 until
		// a fetch succeeds.
		if (!this.propsLoaded)
			fetchProperties();
		return lastModified;
	}

	@Override
	public String getName()
	{
		if (client == null)
			return "";
		if (path.equals("/"))
			return "/";
		String res = path;
		if (res.endsWith("/"))
		{
			res = res.substring(0, res.length() - 1);
		}
		// Example: "/music/rock/" becomes "/music/rock", then "rock"; "/a.mp3" gives "a.mp3".
		res = res.substring(res.lastIndexOf("/") + 1);
		return res;
	}

	/**
	 * Return the parent path.
	 *
	 * @return the parent path or null if no parent
	 */
	public String getParentPath()
	{
		if (client == null)
			return null;
		if (path.equals("/"))
			return null;
		String res = path;
		if (res.endsWith("/"))
			res = res.substring(0, res.length() - 1);
		// Keeps everything up to and including the last slash: "/music/rock/" gives "/music/", and
		// "/a.mp3" gives "/".
		res = res.substring(0, res.lastIndexOf("/") + 1);
		return res;
	}

	@Override
	public FileEntry getParentFile()
	{
		String parentPath = getParentPath();
		if (parentPath == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append(parentPath);
		// The parent reuses this client and is given a URL built from baseUrl, so the constructor
		// does not register credentials again.
		return new WebDavFile(client, this.alias, parentPath, sb.toString());
	}

	@Override
	public FileEntry getChild(String name)
	{
		DefaultHttpClient client = this.client;
		if (client == null)
			return null;
		try
		{
			// this.path + name only forms a proper path when this path ends in "/", as directory
			// paths do. The child is returned only when a Depth 0 PROPFIND reports an href for it.
			WebDavFile res = new WebDavFile(client, this.alias, this.path + name, null);
			if (res.fetchProperties())
			{
				return res;
			}
		}
		catch (Throwable e)
		{
			ErrorLog.log(e);
		}
		return null;
	}

	@Override
	public String getUrl()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("alias://");
		sb.append(alias);
		sb.append(path);
		return sb.toString();
	}

	@Override
	public InputStream openStream() throws IOException
	{
		if (client == null)
		{
			throw new IOException("file not found");
		}
		try
		{
			MediaInputStream stream = new MediaInputStream(this);
			return new ForwardingInputStream(stream);
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public boolean delete()
	{
		DefaultHttpClient client = this.client;
		if (client == null)
			return false;
		try
		{
			// Consuming the entity releases the connection back to the pooled manager. True is
			// returned whenever execute completes, whatever status the server sends.
			HttpDelete request = new HttpDelete(this.toUri());
			HttpEntity entity = client.execute(request).getEntity();
			if (entity != null)
			{
				EntityUtils.consume(entity);
			}
			return true;
		}
		catch (Throwable e)
		{
		}
		return false;
	}

	/**
	 * Returns the full address.
	 */
	public URI toUri() throws MalformedURLException, URISyntaxException
	{
		URL url = new URL(this.url);
		// The multi-argument URI constructor quotes characters that are not legal in a URI. For
		// example, the space in "/my song.mp3" becomes "%20", where new URI(String) would throw.
		return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	}

	/**
	 * Reads the properties of this file from the server.
	 *
	 * @return true if the server reported the file
	 */
	public boolean fetchProperties()
	{
		try
		{
			PropfindRequest request = new PropfindRequest();
			// Depth 0 asks only for this resource's own properties.
			request.setHeader("Depth", "0");
			request.setHeader("Content-Type", "application/xml");
			request.setURI(toUri());
			HttpEntity entity = client.execute(request).getEntity();
			BufferedInputStream stream = new BufferedInputStream(entity.getContent());
			MultiStatusParser parser;
			try
			{
				// With null results and filter, the parser only records the fields of the last
				// response and builds no entries.
				parser = new MultiStatusParser(stream, null, null);
				parser.parse();
			}
			finally
			{
				stream.close();
			}
			// Both flags are set before the length and date are parsed. If either parse throws,
			// the method returns false but propsLoaded stays true.
			this.propsLoaded = true;
			this.fetched = true;
			String lengthText = parser.contentLengthText;
			if (lengthText != null)
			{
				contentLength = Long.parseLong(lengthText);
			}
			String modifiedText = parser.lastModifiedText;
			if (modifiedText != null)
			{
				lastModified = DateUtils.parseDate(modifiedText, DATE_PATTERNS).getTime();
			}
			// The result is true only when the multistatus reply contained a response with an
			// href.
			return parser.href != null;
		}
		catch (Throwable e)
		{
			ErrorLog.log(e);
			return false;
		}
	}

	/**
	 * WebDAV PROPFIND request.
	 */
	public static final class PropfindRequest extends HttpEntityEnclosingRequestBase
	{
		/**
		 * Extends the entity-enclosing base so the PROPFIND XML body can be attached to the
		 * request.
		 */
		public PropfindRequest() throws UnsupportedEncodingException
		{
			super();
			// Asks for the properties that MultiStatusParser reads.
			setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
				+ "<D:getcontentlength/><D:getlastmodified/><D:resourcetype/></D:prop></D:propfind>"));
		}

		@Override
		public String getMethod()
		{
			return "PROPFIND";
		}
	}

	/**
	 * A non-static inner class, so it reads the outer entry's baseUrl, path, alias and client when
	 * it builds children. href, collection, contentLengthText and lastModifiedText hold the values
	 * of the response element currently being read.
	 */
	public final class MultiStatusParser extends XmlParserBase
	{
		public String href;
		public boolean collection;
		public String contentLengthText;
		public String lastModifiedText;
		public InputStream stream;
		public ArrayList<FileEntry> results;
		public EntryFilter filter;

		public MultiStatusParser(BufferedInputStream stream, ArrayList<FileEntry> results, EntryFilter filter)
		{
			super();
			this.stream = stream;
			this.results = results;
			this.filter = filter;
		}

		/**
		 * These FileBrowser overrides return false or null; the parser is driven only through
		 * parse().
		 */
		@Override
		public boolean handleFile(LoadContext context, String name)
		{
			return false;
		}

		@Override
		public FileBrowser newParser()
		{
			return null;
		}

		@Override
		public boolean canOpen(LimitedInputStream stream)
		{
			return false;
		}

		/**
		 * Starts parsing.
		 */
		public void parse() throws IOException, XmlPullParserException
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// With namespace awareness, getName returns local names, so "D:href" matches
			// isStartTag; that comparison also ignores case.
			parser = factory.newPullParser();
			parser.setInput(stream, "UTF-8");

			while (true)
			{
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT)
				{
					return;
				}
				else if (isStartTag(event, "multistatus"))
				{
					// Each nested loop counts the unrecognized start tags it passes. An END_TAG at
					// depth 0 is therefore the closing tag of the element the loop entered, which
					// lets unknown subtrees be skipped without losing track of the nesting.
					int depth = 0;
					read1: while (true)
					{
						event = parser.next();
						if (event == XmlPullParser.END_TAG)
						{
							if (depth == 0)
							{
								break read1;
							}
							depth--;
						}
						else if (event == XmlPullParser.END_DOCUMENT)
						{
							throw new XmlPullParserException("premature end of file");
						}
						else if (isStartTag(event, "response"))
						{
							// Reset for each response so that a property missing from one response
							// does not carry over from the previous one.
							this.href = null;
							this.collection = false;
							this.contentLengthText = null;
							this.lastModifiedText = null;
							int responseDepth = 0;
							read2: while (true)
							{
								event = parser.next();
								if (event == XmlPullParser.END_TAG)
								{
									if (responseDepth == 0)
									{
										break read2;
									}
									responseDepth--;
								}
								else if (event == XmlPullParser.END_DOCUMENT)
								{
									throw new XmlPullParserException("premature end of file");
								}
								else if (isStartTag(event, "href"))
								{
									this.href = readText();
								}
								else if (isStartTag(event, "propstat"))
								{
									int propstatDepth = 0;
									read3: while (true)
									{
										event = parser.next();
										if (event == XmlPullParser.END_TAG)
										{
											if (propstatDepth == 0)
											{
												break read3;
											}
											propstatDepth--;
										}
										else if (event == XmlPullParser.END_DOCUMENT)
										{
											throw new XmlPullParserException("premature end of file");
										}
										else if (isStartTag(event, "prop"))
										{
											int propDepth = 0;
											read4: while (true)
											{
												event = parser.next();
												if (event == XmlPullParser.END_TAG)
												{
													if (propDepth == 0)
													{
														break read4;
													}
													propDepth--;
												}
												else if (event == XmlPullParser.END_DOCUMENT)
												{
													throw new XmlPullParserException("premature end of file");
												}
												else if (isStartTag(event, "getcontentlength"))
												{
													this.contentLengthText = readText();
												}
												else if (isStartTag(event, "getlastmodified"))
												{
													this.lastModifiedText = readText();
												}
												else if (isStartTag(event, "resourcetype"))
												{
													// Every child of resourcetype is counted in
													// subdepth. A collection element at any depth marks
													// the response as a directory.
													int subdepth = 0;
													read5: while (true)
													{
														event = parser.next();
														if (event == XmlPullParser.END_TAG)
														{
															if (subdepth == 0)
															{
																break read5;
															}
															subdepth--;
														}
														else if (event == XmlPullParser.END_DOCUMENT)
														{
															throw new XmlPullParserException("premature end of file");
														}
														else if (event == XmlPullParser.START_TAG)
														{
															subdepth++;
															if (isStartTag(event, "collection"))
															{
																this.collection = true;
															}
														}
													}
												}
												else if (event == XmlPullParser.START_TAG)
												{
													propDepth++;
												}
											}
										}
										else if (event == XmlPullParser.START_TAG)
										{
											propstatDepth++;
										}
									}
								}
								else if (event == XmlPullParser.START_TAG)
								{
									responseDepth++;
								}
							}

							// Children are built only in listing mode and only for responses that
							// have an href.
							if (results != null && this.href != null)
							{
								String base = this.href;
								if (base.startsWith("/"))
								{
									int n;
									if (baseUrl.startsWith("http://"))
									{
										n = 7;
									}
									else if (baseUrl.startsWith("https://"))
									{
										n = 8;
									}
									else
									{
										// skip this response because the base URL has no known scheme
										continue;
									}
									String hostName = baseUrl.substring(n);
									int p = hostName.indexOf('/');
									// A baseUrl with no path is already an origin and is prefixed
									// as a whole.
									if (p < 0)
									{
										StringBuilder sb = new StringBuilder();
										sb.append(baseUrl);
										sb.append(base);
										base = sb.toString();
									}
									else
									{
										String origin = baseUrl.substring(0, n + p);
										StringBuilder sb = new StringBuilder();
										sb.append(origin);
										sb.append(base);
										base = sb.toString();
									}
								}
								String encoding = parser.getInputEncoding();
								if (encoding == null)
									encoding = "UTF-8";
								// Percent-decoded in the parser's input encoding, which is UTF-8
								// unless the parser reports otherwise. URLDecoder also turns '+'
								// into a space.
								String fullUrl = URLDecoder.decode(base, encoding);
								// Responses outside baseUrl are dropped; the rest of the URL
								// becomes the child's path, such as "/music/".
								if (fullUrl.startsWith(baseUrl))
								{
									base = fullUrl.substring(baseUrl.length());
									// The trailing slash is made to match the collection flag so
									// that isDirectory can work from the path alone.
									if (this.collection && !base.endsWith("/"))
									{
										base = base + "/";
									}
									else if (!this.collection && base.endsWith("/"))
									{
										base = base.substring(0, base.length() - 1);
									}
									// Skips an empty path and this entry's own path, which is the
									// Depth 1 response for the listed folder. For the root
									// collection, "" becomes "/" and equals path.
									if (base.length() > 0 && !base.equals(path))
									{
										// The child shares this client and keeps the decoded URL,
										// which toUri quotes again when a request is built. filter
										// must not be null in this mode.
										WebDavFile file = new WebDavFile(client, alias, base, fullUrl);
										if (filter.accept(file))
										{
											results.add(file);
										}
									}
								}
							}
						}
						else if (event == XmlPullParser.START_TAG)
						{
							depth++;
						}
					}
				}
			}
		}
	}

	/**
	 * Guards creation of the shared client and credential registration in the constructor.
	 */
	public static Object LOCK = new Object();

	/**
	 * Returns the HTTP client.
	 *
	 * @return the HTTP client.
	 */
	public static DefaultHttpClient getClient()
	{
		// This check is not synchronized here; the constructor calls getClient while holding LOCK.
		if (sharedClient == null)
		{
			BasicHttpParams params = new BasicHttpParams();
			int timeout = AudioSettings.getConnectTimeout();
			// Connect and read timeouts come from AudioSettings and are stored under HttpClient's
			// connection and socket timeout parameter names.
			params.setParameter("http.connection.timeout", new Integer(timeout));
			timeout = AudioSettings.getReadTimeout();
			params.setParameter("http.socket.timeout", new Integer(timeout));
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			TrustAllSocketFactory socketFactory = TrustAllSocketFactory.INSTANCE;
			// https is registered only if the TLS socket factory could be built. Without it,
			// requests to https URLs fail when their scheme is looked up.
			if (socketFactory.socketFactory == null)
			{
				socketFactory = null;
			}
			if (socketFactory != null)
				schemes.register(new Scheme("https", socketFactory, 443));
			// A thread-safe pooled connection manager, so several entries can use the shared
			// client at the same time.
			ThreadSafeClientConnManager connman = new ThreadSafeClientConnManager(params, schemes);
			sharedClient = new DefaultHttpClient(connman, params);
		}
		return sharedClient;
	}

	/**
	 * The layered socket factory registered for https. It wraps the default TLS socket factory and
	 * turns on host name checking for every socket it hands out.
	 */
	public static final class TrustAllSocketFactory implements LayeredSocketFactory
	{
		/** SSL socket factory. */
		public SSLSocketFactory socketFactory = null;

		/**
		 * Serializes socket creation and connection for this factory; it is separate from
		 * WebDavFile.LOCK.
		 */
		public static final Object LOCK = new Object();

		/**
		 * Singleton instance of this class.
		 */
		public static final TrustAllSocketFactory INSTANCE = new TrustAllSocketFactory();

		/**
		 * Creates the factory with the platform's default trust managers.
		 */
		public TrustAllSocketFactory()
		{
			try
			{
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				// Null key and trust managers make the context use the platform defaults. If init
				// throws, socketFactory stays null and getClient leaves https unregistered.
				sslcontext.init(null, (TrustManager[]) null, null);
				this.socketFactory = sslcontext.getSocketFactory();
			}
			catch (Throwable e)
			{
				ErrorLog.log(e);
			}
		}

		@Override
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
		{
			synchronized (LOCK)
			{
				Socket res;
				// Uses the socket passed in, or else a new one from createSocket. Binding with
				// port 0 lets the system pick the local port, and both timeouts are read from
				// params.
				if (sock == null)
				{
					res = createSocket();
				}
				else
				{
					res = sock;
				}
				if (localAddress != null)
				{
					res.bind(new InetSocketAddress(localAddress, 0));
				}
				res.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
				res.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
				return res;
			}
		}

		@Override
		public Socket createSocket() throws IOException
		{
			synchronized (LOCK)
			{
				return checkingHost(this.socketFactory.createSocket());
			}
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
		{
			synchronized (LOCK)
			{
				// Layers TLS over an already connected socket. The last argument is true whatever
				// autoClose says, so closing the TLS socket also closes the socket underneath.
				return checkingHost(this.socketFactory.createSocket(socket, host, port, true));
			}
		}

		/**
		 * Has the handshake check that the server's certificate names the host connected to, which
		 * a TLS socket leaves off by itself.
		 */
		private static Socket checkingHost(Socket socket)
		{
			SSLParameters params = ((SSLSocket) socket).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) socket).setSSLParameters(params);
			return socket;
		}

		@Override
		public boolean isSecure(Socket socket)
		{
			// Every socket from this factory is reported as secure.
			return true;
		}

		public static final class TrustAllManager implements X509TrustManager
		{
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		}
	}
}
