/*
 * Contract with connect, which may throw IOException, openStream returning a BufferedInputStream,
 * and close.
 */
package app.player;

import java.io.BufferedInputStream;
import java.io.IOException;

public interface StreamConnection {
    void close();

    void connect() throws IOException;

    BufferedInputStream openStream();
}
