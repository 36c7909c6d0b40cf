/*
 * Presents a StreamSource as an InputStream: reads, skips, marks, resets and available go to
 * source.stream, while close goes to source.connection instead.
 */
package app.player;

import java.io.IOException;
import java.io.InputStream;

public final class ForwardingInputStream
extends InputStream {
    /**
     * Supplies both the stream that is read and the connection that is closed.
     */
    public final StreamSource source;

    public ForwardingInputStream(StreamSource streamSource) {
        this.source = streamSource;
    }

    @Override
    public final int available() throws IOException {
        return this.source.stream.available();
    }

    @Override
    public final void close() {
        // Closing the connection is the only cleanup here; source.stream is not closed directly.
        this.source.connection.close();
    }

    @Override
    public final void mark(int n) {
        this.source.stream.mark(n);
    }

    @Override
    public final boolean markSupported() {
        return this.source.stream.markSupported();
    }

    @Override
    public final int read() throws IOException {
        return this.source.stream.read();
    }

    @Override
    public final int read(byte[] buf) throws IOException {
        return this.source.stream.read(buf);
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {
        return this.source.stream.read(buf, off, len);
    }

    @Override
    public final void reset() throws IOException {
        this.source.stream.reset();
    }

    @Override
    public final long skip(long n) throws IOException {
        return this.source.stream.skip(n);
    }
}
