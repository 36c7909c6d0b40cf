package app.player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

public final class AliasFile extends AbstractFile {

    /**
     * Dropbox servers for the API calls and the token refresh; Dropbox's own unless a test points
     * them at a stand-in.
     */
    public static DbxHost HOST = DbxHost.DEFAULT;

    public Session session;
    public String alias;
    public String path;

    public AliasFile(Session s, String a, String p) {
        session = s;
        alias = a;
        path = p;
    }

    /**
     * Looks the alias up in SourceRegistry and opens a new Session for it; an unknown alias leaves
     * session null rather than failing here.
     */
    public AliasFile(String a, String p) {
        alias = a;
        path = p;
        SourceConfig source = SourceRegistry.getSource(alias);
        if (source != null) {
            session = new Session(source);
        }
    }

    @Override
    public final String getUrl() {
        return "alias://" + alias + path;
    }

    @Override
    public final String getParentLocation() {
        if (path.equals("/"))
            return null;
        final String parent = new File(path).getParent();
        return "alias://" + alias + parent;
    }

    public static AliasFile fromUrl(final String url) {

        // skip the "alias://" prefix
        final String rest = url.substring(8);

        String aliasName = rest;
        String pathName = "/";

        final int i = rest.indexOf("/");
        if (i >= 0) {
            aliasName = rest.substring(0, i);
            pathName = rest.substring(i);
        }

        return new AliasFile(aliasName, pathName);
    }

    @Override
    public final boolean isLeaf() {
        return !isDirectory();
    }

    @Override
    public final boolean delete() {
        // With a null session, both attempts throw and the exception lands in the outer catch, so
        // delete reports false instead of throwing.
        try {
            try {
                session.client.deleteV2(path);
            } catch (Throwable e) {
                session.reconnect();
                session.client.deleteV2(path);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public final boolean isDirectory() {
        // Directories are recognised only by the trailing slash that getParentFile and listFiles
        // put on folder paths; no server call is made.
        return path.endsWith("/");
    }

    @Override
    public final String getName() {
        return new File(path).getName();
    }

    @Override
    public final long lastModified() {
        // Returns 0 when the lookup fails or the entry is not a FileMetadata.
        try {
            final Metadata meta = session.lookup(path);
            if (meta instanceof FileMetadata) {
                // getServerModified is a java.util.Date, so the result is milliseconds since the
                // epoch.
                return ((FileMetadata) meta).getServerModified().getTime();
            }
        } catch (Throwable e) {
            ErrorLog.log(e);
        }
        return 0L;
    }

    @Override
    public final FileEntry getParentFile() {
        if (path.equals("/"))
            return null;

        // File drops a trailing slash, so "/a/b/" yields "/a" and "/a/" yields "/"; the slash is
        // then restored so the parent counts as a directory.
        String pathname = new File(path).getParent();

        if (!pathname.endsWith("/"))
            pathname += "/";

        return new AliasFile(session,  alias, pathname);
    }

    @Override
    public final InputStream openStream() throws IOException {
        if (session == null)
            throw new IOException("file not found");

        try {
            // Any failure while opening, including the Dropbox link and metadata calls, is
            // rethrown as an IOException carrying only the message.
            return new ForwardingInputStream(new MediaInputStream(this));
        } catch (Throwable e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public final FileEntry getChild(String name) {

        // A leaf cannot have children, and requiring a directory also guarantees that path ends
        // with "/", so the name can be appended directly.
        if (isLeaf() || session == null) {
            return null;
        }

        try {

            final String pathname = path + name;

            final Metadata meta = session.lookup(pathname);
            // Only files are returned; a folder of that name, or a lookup failure, gives null.
            if (meta instanceof FileMetadata) {
                return new AliasFile(session, alias, pathname);
            }

        } catch (DbxException e) {
            ErrorLog.log(e);
        }

        return null;
    }

    @Override
    public final FileEntry[] listFiles(final EntryFilter filter) throws IOException {

        final List<FileEntry> list = new ArrayList<FileEntry>();

        try {

            if (session == null) {
                return new FileEntry[0];
            }

            ListFolderResult response;

            String p = "";

            // The root is passed as the empty string, which is how the Dropbox list call names the
            // root folder.
            if (!path.equals("/")) {
                p = path;
            }

            try {
                response = session.client.listFolder(p);
            } catch (Throwable e) {
                session.reconnect();
                response = session.client.listFolder(p);
            }

            while (true) {
                for (Metadata entry : response.getEntries()) {
                    String pathname = entry.getPathDisplay();
                    // FolderMetadata entries get a trailing "/" so isDirectory treats the child as a
                    // directory.
                    if (entry instanceof FolderMetadata && !pathname.endsWith("/")) {
                        pathname += "/";
                    }
                    // Children share this session and alias, and each one is passed to the filter
                    // before it is kept.
                    final AliasFile child = new AliasFile(session, alias, pathname);
                    if (filter.accept(child)) {
                        list.add(child);
                    }
                }
                // Pages are fetched until getHasMore() is false, each one continuing from the
                // cursor.
                if (!response.getHasMore()) {
                    break;
                }
                // fetch the next page of entries
                final String cursor = response.getCursor();
                try {
                    response = session.client.listFolderContinue(cursor);
                } catch (Throwable e) {
                    session.reconnect();
                    response = session.client.listFolderContinue(cursor);
                }
            }

        } catch (DbxException e) {
            throw new IOException(e.getMessage());
        }

        return list.toArray(new FileEntry[0]);
    }

    public static final class Session {

        public SourceConfig info;
        public DbxUserFilesRequests client;
        public DbxRequestConfig requestConfig;

        /**
         * Guards the paired assignment of client and info.accessToken in the constructor and in
         * reconnect.
         */
        public Object lock = new Object();

        public Session(SourceConfig i) {

            info = i;

            requestConfig = new DbxRequestConfig("SelvaVex");

            // client stays null when info.accessToken is null, so the first lookup fails and falls
            // through to reconnect.
            synchronized (lock) {

                if (info.accessToken != null) {
                    client = new DbxClientV2(
                        requestConfig, info.accessToken, HOST
                    ).files();
                }
            }
        }

        /**
         * Fetches metadata with one retry after reconnect; the retry's exception, if any,
         * propagates to the caller.
         */
        public final Metadata lookup(final String pathname) throws DbxException {
            try {
                return client.getMetadata(pathname);
            } catch (Throwable e) {
                reconnect();
                return client.getMetadata(pathname);
            }
        }

        public final void reconnect() {

            // Rebuilds the client from the JSON in info.username. On any failure it falls back to
            // a client built with an empty access token, so client is never null afterwards.
            try {

                // read the stored credentials
                final String json = info.username;
                final DbxCredential credential = DbxCredential.Reader.readFully(json);

                // refresh asks HOST for a new access token; that token is written back to
                // info.accessToken as well as used for the new client.
                credential.refresh(requestConfig, HOST, null);

                synchronized (lock) {

                    // The access token and client are replaced together under lock.
                    info.accessToken = credential.getAccessToken();

                    client = new DbxClientV2(
                        requestConfig, info.accessToken, HOST
                    ).files();
                }

            } catch (Throwable e) {
                client = new DbxClientV2(
                    requestConfig, "", HOST
                ).files();
            }
        }
    }
}
