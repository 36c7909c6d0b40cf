/*
 * Wraps an HTTP response stream so that closing it also releases the request's connection; every
 * other call is passed to the inner stream.
 */
package app.player;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

public final class ReleasingInputStream extends InputStream {
	public ReleasingInputStream(InputStream inner, HttpRequestBase resource) {
		this.inner = inner;
		this.resource = resource;
	}

	@Override public final int available() throws IOException { return inner.available(); }
	/**
	 * Releases the connection first, then closes the inner stream in finally, so it is closed even
	 * if the release throws.
	 */
	@Override public final void close() throws IOException {
		try {
			resource.releaseConnection();
		} finally {
			inner.close();
		}
	}
	/**
	 * Mark and reset pass through, so rewinding works only if the inner stream supports marks.
	 */
	@Override public final void mark(int limit) { inner.mark(limit); }
	@Override public final boolean markSupported() { return inner.markSupported(); }
	@Override public final int read(byte[] buf) throws IOException { return inner.read(buf); }
	@Override public final int read(byte[] buf, int off, int len) throws IOException { return inner.read(buf, off, len); }
	@Override public final void reset() throws IOException { inner.reset(); }
	@Override public final long skip(long n) throws IOException { return inner.skip(n); }
	@Override public final int read() throws IOException { return inner.read(); }

	public final InputStream inner;
	public final HttpRequestBase resource;
}
