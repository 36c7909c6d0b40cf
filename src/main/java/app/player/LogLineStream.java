/*
 * Wraps one object, target, that is either a commons-logging Log for the HTTP wire category or a
 * BufferedInputStream. logLines and isEnabled cast it to Log, while openStream and close cast it
 * to BufferedInputStream, so each instance works only through the methods that match what its
 * constructor stored. MediaInputStream uses the Object constructor to hand a buffered WebDAV
 * response body to StreamSource through openStream.
 */
package app.player;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LogLineStream implements StreamConnection {
    public Object target;

    public LogLineStream() {
        target = LogFactory.getLog("org.apache.http.wire");
    }

    // Writes the data to the log line by line, escaping control and non-ASCII bytes.
    public final void logLines(ByteArrayInputStream in, String header) throws IOException {
        // Example with header ">> " and the bytes a, b, CR, LF: one line is logged, >>
        // "ab[\r][\n]". Bytes 32 to 127 pass through, and others print as lowercase hex, such as
        // [0xc8] for 200. Text after the last LF is flushed at the end, in quotes.
        StringBuilder builder = new StringBuilder();
        while (true) {
            int read = in.read();
            if (read == -1) {
                break;
            }
            if (read == 13) {
                builder.append("[\\r]");
                continue;
            }
            if (read == 10) {
                builder.append("[\\n]\"");
                builder.insert(0, "\"");
                builder.insert(0, header);
                ((Log) target).debug(builder.toString());
                builder.setLength(0);
                continue;
            }
            if (read >= 32 && read <= 127) {
                builder.append((char) read);
                continue;
            }
            builder.append("[0x");
            builder.append(Integer.toHexString(read));
            builder.append("]");
        }
        if (builder.length() > 0) {
            builder.append('"');
            builder.insert(0, '"');
            builder.insert(0, header);
            ((Log) target).debug(builder.toString());
        }
    }

    @Override
    public final void close() {
        try {
            ((BufferedInputStream) target).close();
        } catch (Exception e) {
            ErrorLog.log(e);
        }
    }

    public LogLineStream(Object o) {
        target = o;
    }

    public LogLineStream(int i) {
        // Only 2 selects the wire log; any other value stores a 1024-element boolean array.
        if (i != 2) {
            target = new boolean[1024];
            return;
        }
        target = LogFactory.getLog("org.apache.http.wire");
    }

    @Override
    public final BufferedInputStream openStream() {
        return (BufferedInputStream) target;
    }

    public final boolean isEnabled() {
        return ((Log) target).isDebugEnabled();
    }

    /**
     * Does nothing, since target is already set up when the object is constructed.
     */
    @Override
    public final void connect() {}
}
