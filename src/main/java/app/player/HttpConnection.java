/*
 * Opens an HTTP stream through MediaUtils.openConnection. It applies the configured timeouts, an
 * optional bearer token, a Range header to resume from `offset`, and an ICY metadata request. It
 * then follows Location redirects before wrapping the response body in the buffered stream that
 * openStream returns. connect is open without a token, and openStream returns null until open
 * succeeds.
 */
package app.player;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public final class HttpConnection implements StreamConnection {
	public volatile HttpURLConnection conn;
	public boolean icy;
	public long offset;
	public String contentLength;
	public String icyMetaInt;
	public BufferedInputStream stream;

	public HttpConnection(String url, boolean icy, long offset)
			throws MalformedURLException {
		conn = MediaUtils.openConnection(url);
		this.icy = icy;
		this.offset = offset;
	}

	public HttpConnection() {
		// Throwing null raises NullPointerException, so this constructor never completes.
		throw null;
	}

	@Override
	public final BufferedInputStream openStream() {
		return stream;
	}

	@Override
	public final void connect() throws IOException {
		open(null);
	}

	public final void open(String authToken) throws IOException {
		try {
			final int maxRedirects = 10;
			int numRedirects = 0;
			while (true) {
				conn.setConnectTimeout(AudioSettings.getConnectTimeout());
				conn.setReadTimeout(AudioSettings.getReadTimeout());
				if (authToken != null)
					conn.setRequestProperty("Authorization", "Bearer "
							+ authToken);
				if (offset > 0)
					conn.setRequestProperty("Range", "bytes="
							+ offset + "-");
				if (icy) {
					conn.setRequestProperty("Icy-MetaData", "1");
					// getHeaderField sends the request, so every request property has to be set
					// before this point.
					icyMetaInt = conn.getHeaderField("icy-metaint");
				}
				contentLength = conn.getHeaderField("Content-Length");
				// The limit is checked before the status is read: after ten redirects, the
				// eleventh response body is used whatever its status.
				if (numRedirects++ >= maxRedirects)
					break;
				int status = conn.getResponseCode();
				if (status >= 300 && status < 400) {
					String newUrl = conn.getHeaderField("Location");
					if (newUrl == null)
						break;
					// Disconnects the redirecting connection before replacing it; the loop then
					// applies the headers again to the new one.
					close();
					conn = MediaUtils.openConnection(newUrl);
					continue;
				}
				break;
			}
			stream = new BufferedInputStream(conn.getInputStream());
		} catch (IOException ex) {
			// Any IOException disconnects the current connection before it is rethrown.
			close();
			throw ex;
		}
	}

	@Override
	public final void close() {
		try {
			conn.disconnect();
		} catch (Exception ex) {
			ErrorLog.log(ex);
		}
	}
}
