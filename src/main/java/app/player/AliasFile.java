package app.player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class AliasFile extends AbstractFile {

    public Session session;
    public String alias;
    public String path;

    public AliasFile(Session s, String a, String p) {
        session = s;
        alias = a;
        path = p;
    }

    /**
     * session stays null when SourceRegistry has no source for the alias. openStream, getChild and
     * listFiles then report the file as missing or empty.
     */
    public AliasFile(String a, String p) {
        alias = a;
        path = p;
        SourceConfig _info = SourceRegistry.getSource(alias);
        if (_info != null) {
            session = new Session(_info);
        }
    }

    @Override
    public final String getUrl() {
        return "alias://" + alias + "" + path;
    }

    @Override
    public final String getName2() {
        // The root "/" has no parent, so null is returned for it.
        if (path.equals("/"))
            return null;
        final String parent = new File(path).getParent();
        return "alias://" + alias + parent;
    }

    public static AliasFile fromUrl(final String url) {

        // skip the "alias://" prefix
        final String topic = url.substring(8);

        String aliasName = topic;
        String pathName = "/";

        final int i = topic.indexOf("/");
        if (i >= 0) {
            aliasName = topic.substring(0, i);
            pathName = topic.substring(i);
        }

        return new AliasFile(aliasName, pathName);
    }

    @Override
    public final boolean exists() {
        // True for any path not ending in "/"; nothing is checked remotely.
        return !isDirectory();
    }

    @Override
    public final boolean delete() {
        try {
            // Each remote call is retried once after reconnect; a second failure makes delete
            // return false.
            try {
                session.client.a(path);
            } catch (Throwable e) {
                session.reconnect();
                session.client.a(path);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public final boolean isDirectory() {
        return path.endsWith("/");
    }

    @Override
    public final String getPath() {
        return new File(path).getName();
    }

    @Override
    public final long getLength() {
        // Returns 0 when the lookup fails or the entry is not an n.j_2.
        try {
            final n.b0_2 e = session.lookup(path);
            if (e instanceof n.j_2) {
                return ((n.j_2) e).h_3.getTime();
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

        String pathname = new File(path).getParent();

        // getParent drops the trailing slash, so it is restored to keep the parent a directory:
        // "/a/b/c.mp3" becomes "/a/b/".
        if (!pathname.endsWith("/"))
            pathname += "/";

        return new AliasFile(session,  alias, pathname);
    }

    @Override
    public final InputStream openStream() throws IOException {
        if (session == null)
            throw new IOException("file not found");

        try {
            final MediaInputStream is = new MediaInputStream(this);
            return new ForwardingInputStream(is);
        } catch (Throwable e1) {
            throw new IOException(e1.getMessage());
        }
    }

    @Override
    public final FileEntry getChild(String name) {

        // Only directories (paths ending in "/") have children; files and sessionless entries
        // return null.
        if (exists() || session == null) {
            return null;
        }

        try {

            // path already ends with "/", so "/dir/" plus "x.mp3" gives "/dir/x.mp3".
            final String pathname = path + name;

            final n.b0_2 e = session.lookup(pathname);
            if (e instanceof n.j_2) {
                return new AliasFile(session, alias, pathname);
            }

        } catch (b.g_2 e1) {
            ErrorLog.log(e1);
        }

        return null;
    }

    @Override
    public final FileEntry[] listFiles(final FileFilter2 filter) throws IOException {

        final List<FileEntry> list = new ArrayList<FileEntry>();

        try {

            if (session == null) {
                return new FileEntry[0];
            }

            n.x_2 response;

            // The root is listed with an empty string, and any other directory with its own path.
            String p = "";

            if (!path.equals("/")) {
                p = path;
            }

            try {
                response = session.client.d(p);
            } catch (Throwable e) {
                session.reconnect();
                response = session.client.d(p);
            }

            while (true) {
                for (n.b0_2 e : response.a) {
                    String pathname = e.a();
                    // n.l_2 entries get a trailing "/" so isDirectory treats the child as a
                    // directory.
                    if (e instanceof n.l_2 && !pathname.endsWith("/")) {
                        pathname += "/";
                    }
                    final AliasFile child = new AliasFile(session, alias, pathname);
                    if (filter.accept(child)) {
                        list.add(child);
                    }
                }
                // Pages are fetched until response.c is false, each one continuing from the cursor
                // in response.b.
                if (!response.c) {
                    break;
                }
                // fetch the next page of entries
                final String cursor = response.b;
                try {
                    response = session.client.e(cursor);
                } catch (Throwable e) {
                    session.reconnect();
                    response = session.client.e(cursor);
                }
            }

        } catch (b.g_2 e1) {
            throw new IOException(e1.getMessage());
        }

        return list.toArray(new FileEntry[0]);
    }

    public static final class Session {

        public SourceConfig info;
        public n.a_2 client;
        public b.k_2 logger;

        public Object lock = new Object();

        public Session(SourceConfig i) {

            info = i;

            logger = new b.k_2("SelvaVex", e.c_2.e_3);

            // client stays null when info.label is null, so the first lookup fails and falls
            // through to reconnect.
            synchronized (lock) {

                if (info.label != null) {
                    final g.b_2 fs = new g.b_2(
                        info.label, null, null, null, null
                    );
                    client = new n.a_2(
                        new j.a_2(logger, fs)
                    );
                }
            }
        }

        public final n.b0_2 lookup(final String pathname) throws b.g_2 {
            try {
                return client.b(pathname);
            } catch (Throwable e) {
                reconnect();
                return client.b(pathname);
            }
        }

        public final void reconnect() {

            // Rebuilds the client from the JSON in info.username. On any failure it falls back to
            // a client built with an empty label, so client is never null afterwards.
            try {

                // read the stored credentials
                final f.b_2 reader = g.b_2.f_3;
                final String json = info.username;
                Object parsed;
                try {
                    final p.b_2 parser = f.b_2.d.d(json);
                    try {
                        parsed = reader.f(parser);
                    } finally {
                        parser.close();
                    }
                } catch (o.g_2 e) {
                    throw f.a_2.b(e);
                } catch (IOException e) {
                    throw ErrorLog.newError("IOException reading from String", e);
                }

                final g.b_2 fs = (g.b_2) parsed;

                fs.a(logger);

                synchronized (lock) {

                    // The label and client are replaced together under lock.
                    info.label = fs.a_4;

                    client = new n.a_2(
                        new j.a_2(logger, new g.b_2(info.label, null, null, null, null))
                    );
                }

            } catch (Throwable e2) {
                client = new n.a_2(
                    new j.a_2(logger, new g.b_2("", null, null, null, null))
                );
            }
        }
    }
}
