/*
 * Opens remote media as a byte stream from one of three sources, chosen by mode: a Dropbox alias
 * file read through a temporary link, a DriveFile, or a WebDavFile. Each constructor resolves the
 * file (from a URL when none is given) and stores in source what openAt needs. It then sets
 * length, calls openAt(0) and takes stream from the resulting connection. openAt(offset) builds a
 * new connection that starts at the given byte offset.
 */
package app.player;

import android.content.Context;

import com.selvavex.PlayerService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.Metadata;

import org.apache.http.client.methods.HttpGet;

public final class MediaInputStream extends StreamSource {

    /**
     * 0 for alias, 1 for Drive, 2 for WebDAV; openAt treats any value other than 0 and 1 as
     * WebDAV.
     */
    public int mode;
    /**
     * Holds a temporary link String in mode 0, the DriveFile in mode 1 and the WebDavFile in mode
     * 2; openAt casts it accordingly.
     */
    public Object source;

    public MediaInputStream(AliasFile f) throws DbxException, IOException {
        this(f, null);
    }

    public MediaInputStream(WebDavFile f) throws IOException {
        this(f, null);
    }

    public MediaInputStream(Context c, DriveFile f) throws IOException {
        this(c, f, null);
    }

    public MediaInputStream(String url, int type) throws DbxException, IOException {
        super(0);

        // Any type other than 2 is read as an alias URL.
        if (type != 2) {
            initAlias(null, url);
        } else {
            initWebDav(null, url);
        }
    }

    public MediaInputStream(PlayerService service, String url) throws IOException {
        // Resolves to the Context, DriveFile, String constructor, so this URL is treated as a
        // Drive file.
        this(service, null, url);
    }

    public MediaInputStream(AliasFile f, String url) throws DbxException, IOException {
        super(0);
        initAlias(f, url);
    }

    public MediaInputStream(Context c, DriveFile f, String url) throws IOException {
        super(0);

        mode = 1;

        if (f == null) {
            f = DriveFile.fromUrl(c, url);
        }

        source = f;

        // A file whose id could not be resolved is reported as not found before any download info
        // is fetched.
        if (f.fileId == null) {
            throw new IOException("file not found");
        }

        if (f.downloadUrl == null) {
            f.fetchDownloadInfo();
        }

        length = f.fileSize;

        openAt(0);

        stream = connection.openStream();
    }

    public MediaInputStream(WebDavFile f, String url) throws IOException {
        super(0);
        initWebDav(f, url);
    }

    private void initAlias(AliasFile f, String url) throws DbxException, IOException {

        mode = 0;

        if (f == null) {
            f = AliasFile.fromUrl(url);
        }

        final AliasFile.Session session = f.session;
        if (session == null) {
            throw new IOException("file not found");
        }

        GetTemporaryLinkResult link;
        try {
            // Only the link String is kept, and openAt later opens it with a null token instead of
            // going through the Dropbox client.
            link = session.client.getTemporaryLink(f.path);
        } catch (Throwable e) {
            session.reconnect();
            link = session.client.getTemporaryLink(f.path);
        }
        source = link.getLink();

        if (f.session == null) {
            throw new IOException("file not found");
        }

        // A second server call, separate from the link request, supplies the size.
        final Metadata entry = f.session.lookup(f.path);
        // The length is 0 when the entry is not a FileMetadata.
        length = entry instanceof FileMetadata ? ((FileMetadata) entry).getSize() : 0L;

        openAt(0);

        stream = connection.openStream();
    }

    private void initWebDav(WebDavFile f, String url) throws IOException {

        mode = 2;

        if (f == null) {
            f = WebDavFile.fromUrl(url);
        }

        source = f;

        if (f.client == null) {
            throw new IOException("file not found");
        }

        if (!f.fetched) {
            f.fetchProperties();
        }

        length = f.contentLength;

        openAt(0);

        stream = connection.openStream();
    }

    @Override
    public final void openAt(final long offset) throws IOException {
        HttpConnection conn = null;
        String token = null;
        switch (mode) {
        case 0:
            // connection is set before open, so it refers to this connection even if open throws.
            conn = new HttpConnection((String) source, false, offset);
            connection = conn;
            conn.open(null);
            break;
        case 1:
            final DriveFile drive = (DriveFile) source;
            if (drive.fileId == null) {
                throw new IOException("file not found");
            }
            if (drive.downloadUrl == null) {
                drive.fetchDownloadInfo();
            }

            // The first attempt uses the token from fetchAccessToken(true). If that token is null
            // or opening fails, the partial connection is closed and control falls through to a
            // second attempt with fetchAccessToken(false).
            token = drive.fetchAccessToken(true);
            if (token != null) {
                try {
                    conn = new HttpConnection(drive.downloadUrl, false, offset);
                    conn.open(token);
                    connection = conn;
                    break;
                } catch (Throwable e) {
                }
                try {
                    conn.close();
                } catch (Throwable closeError) {
                    ErrorLog.log(closeError);
                }
            }

            // Only a failure of this second attempt is surfaced, as an IOException with the
            // message; connection is assigned only after a successful open.
            token = drive.fetchAccessToken(false);
            try {
                conn = new HttpConnection(drive.downloadUrl, false, offset);
                conn.open(token);
            } catch (Throwable e) {
                try {
                    conn.close();
                } catch (Throwable closeError) {
                    ErrorLog.log(closeError);
                }
                throw new IOException(e.getMessage());
            }
            connection = conn;
            break;
        default:
            final WebDavFile webDav = (WebDavFile) source;
            if (webDav.client == null) {
                throw new IOException("file not found");
            }

            try {
                final HttpGet handle = new HttpGet(webDav.toUri());
                // Offset 0 requests the whole body; offset 1000, for example, sends "Range:
                // bytes=1000-" for everything from byte 1000 on.
                if (offset > 0) {
                    handle.setHeader("Range", "bytes=" + offset + "-");
                }

                final InputStream body = webDav.client.execute(handle).getEntity().getContent();

                // ReleasingInputStream is given both the body and the request handle, buffered,
                // and stored in a LogLineStream whose openStream returns that buffered stream.
                connection = new LogLineStream(
                    new BufferedInputStream(
                        new ReleasingInputStream(body, handle)
                    )
                );

            } catch (Throwable e) {
                throw new IOException(e.getMessage());
            }

            break;
        }
    }
}
