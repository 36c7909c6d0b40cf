/*
 * Exposes a Google Drive file or folder as a FileEntry, identified by an account name and a path
 * that alternates Drive ids and titles, such as "/abc/Music/def/song.mp3"; folder paths end in
 * "/". The constructor takes fileId from that path, and name, parent and alias URLs are cut from
 * the path string without any request. Listing, child lookup, dates and deletion go through
 * requestJson against the Drive v2 files API, which takes its token from fetchAccessToken and the
 * SourceConfig registered under accountName. Content is read through MediaInputStream wrapped in
 * ForwardingInputStream.
 */
package app.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveFile
extends AbstractFile {
    /** Google's OpenID discovery document and Drive v2 files API; a test may point them at stand-ins. */
    public static Uri DISCOVERY_URI = Uri.parse("https://accounts.google.com/.well-known/openid-configuration");
    public static String API_URL = "https://www.googleapis.com/drive/v2/files";
    public static final Uri REDIRECT_URI = Uri.parse("com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect");
    /**
     * Keys the SourceRegistry lookup for tokens and forms the host part of URLs built by getUrl
     * and getAliasAt.
     */
    public String accountName;
    public Context context;
    public String downloadUrl;
    /**
     * Null when the path has no usable shape; requests then fail and the guarded methods return
     * null, false or empty.
     */
    public String fileId;
    /**
     * Stays -1 until fetchDownloadInfo finds a size.
     */
    public long fileSize = -1;
    public String path;

    public DriveFile(Context context, String accountName) {
        this(context, accountName, "/");
    }

    /**
     * The path alternates file ids and titles, so the id of the entry is its second-to-last segment.
     */
    public DriveFile(Context context, String accountName, String path) {
        this.context = context;
        this.accountName = accountName;
        this.path = path;
        this.fileId = null;
        // An empty path leaves fileId null.
        if (path.length() != 0) {
            if (path.length() == 1) {
                if (!this.path.equals("/")) return;
                // "/" is the Drive root, addressed by the id "root".
                this.fileId = "root";
                return;
            }
            // Example: "/abc/Music/" splits to [abc, Music] (split drops the trailing empty part),
            // so fileId is "abc"; "/abc/Music/def/song.mp3" gives 4 segments and fileId "def"; an
            // odd count such as "/abc" leaves it null.
            String[] segments = this.path.substring(1, this.path.length()).split("/");
            if (segments.length < 2) return;
            if (segments.length % 2 == 1) return;
            this.fileId = segments[segments.length - 2];
        }
    }

    public static DriveFile fromUrl(Context context, String url) {
        url = url.substring(8);
        int n = url.indexOf('/');
        if (n < 0) {
            return new DriveFile(context, url);
        }
        return new DriveFile(context, url.substring(0, n), url.substring(n));
    }

    public final String getAliasAt(int n) {
        if (this.isRoot()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder("alias://");
        stringBuilder.append(this.accountName);
        String[] segments = this.path.substring(1, this.path.length()).split("/");
        int i = 1;
        while (i < segments.length - n) {
            stringBuilder.append("/");
            stringBuilder.append(segments[i]);
            i += 2;
        }
        return stringBuilder.toString();
    }

    /**
     * Only folders and entries with a downloadUrl become DriveFiles; others give null, which
     * callers drop. The child path appends id and title to this.path, so this must be a folder
     * path ending in "/": root "/" with id "abc", title "Music" gives "/abc/Music/".
     */
    public final DriveFile fileFromJson(JSONObject json) throws JSONException {
        String string = json.getString("id");
        String title = json.getString("title");
        boolean folder = "application/vnd.google-apps.folder".equals(json.isNull("mimeType") ? null : json.getString("mimeType"));
        String string3 = json.isNull("downloadUrl") ? null : json.getString("downloadUrl");
        if (folder || string3 != null) {
            string3 = this.path + string + "/" + title;
            string = folder ? string3 + "/" : string3;
            return new DriveFile(this.context, this.accountName, string);
        }
        return null;
    }

    @Override
    public final boolean delete() {
        if (this.fileId == null) {
            return false;
        }
        try {
            // Only an exception marks failure; the response content is not examined.
            this.requestJson(API_URL + "/" + this.fileId, "DELETE");
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    @Override
    public final boolean isLeaf() {
        return !this.isDirectory();
    }

    /**
     * true returns the cached accessToken, or null without a source. false refreshes through
     * AppAuth from the state in username, and throws "access denied" without a source or a token.
     */
    public final String fetchAccessToken(boolean cachedOnly) throws IOException {
        SourceConfig source = SourceRegistry.getSource(this.accountName);
        if (source != null) {
            if (cachedOnly) {
                // With a registered source the cached token is returned as is, possibly null.
                return source.accessToken;
            }
            try {
                net.openid.appauth.AuthorizationService authorizationService = new net.openid.appauth.AuthorizationService(this.context);
                try {
                    net.openid.appauth.TokenRequest tokenRequest = net.openid.appauth.AuthState.jsonDeserialize(source.username).createTokenRefreshRequest();
                    String[] tokenHolder = new String[]{null};
                    authorizationService.performTokenRequest(tokenRequest, new AuthCallback(tokenHolder));
                    // The callback stores the refreshed token and wakes this thread
                    synchronized (tokenHolder) {
                        // Checking under the lock skips the wait if the callback already filled
                        // the holder; the wait is bounded by AudioSettings.getConnectTimeout().
                        if (tokenHolder[0] == null) {
                            try {
                                tokenHolder.wait(AudioSettings.getConnectTimeout());
                            }
                            catch (Exception exception) {
                                ErrorLog.log(exception);
                            }
                        }
                        if (tokenHolder[0] != null) {
                            // Storing the token on the source lets later cached calls reuse it; if
                            // the holder is still empty after the wait, control falls through to
                            // "access denied".
                            source.accessToken = tokenHolder[0];
                            return tokenHolder[0];
                        }
                    }
                }
                finally {
                    // The service is disposed even when the request throws or times out.
                    authorizationService.dispose();
                }
            }
            catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
        if (cachedOnly) return null;
        throw new IOException("access denied");
    }

    public final void fetchDownloadInfo() throws IOException {
        try {
            // %2C encodes a comma, so the response is limited to downloadUrl and fileSize.
            JSONObject json = this.requestJson(API_URL + "/" + this.fileId + "?fields=downloadUrl%2CfileSize", "GET");
            // An entry without a download URL, such as a folder, is reported as "file not found".
            if (json.isNull("downloadUrl")) {
                throw new IOException("file not found");
            }
            this.downloadUrl = json.getString("downloadUrl");
            this.fileSize = json.isNull("fileSize") ? -1 : json.getLong("fileSize");
        }
        catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public final FileEntry getChild(String name) throws IOException {
        if (this.fileId == null) {
            return null;
        }
        try {
            // The name is split at its first "/": "Music/song.mp3" looks up "Music" here and then
            // asks that entry for "song.mp3", one request per level.
            String[] parts = name.split("/", 2);
            // Backslashes and quotes in a Drive query value must be escaped
            String title = parts[0].replace("\\", "\\\\").replace("'", "\\'");
            // The escaped title is URL-encoded, and trashed entries are excluded by the query.
            JSONObject json = this.requestJson(API_URL + "?q='" + this.fileId + "'+in+parents+and+trashed+%3D+false+and+title+%3D+'" + URLEncoder.encode(title, "UTF-8") + "'", "GET");
            if (json.isNull("items")) return null;
            JSONArray items = json.getJSONArray("items");
            int n = items.length();
            for (int i = 0; i < n; ++i) {
                // The first item fileFromJson accepts wins; later items with the same title are
                // ignored.
                DriveFile driveFile = this.fileFromJson(items.getJSONObject(i));
                if (driveFile != null) {
                    if (parts.length == 1) return driveFile;
                    return driveFile.getChild(parts[1]);
                }
            }
            return null;
        }
        catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public final long lastModified() {
        try {
            // The ISO modifiedDate is parsed to milliseconds; any failure, network or parse, gives
            // 0.
            return MediaUtils.parseIsoDate(this.requestJson(API_URL + "/" + this.fileId + "?fields=modifiedDate", "GET").getString("modifiedDate")).getTime();
        }
        catch (Throwable throwable) {
            return 0;
        }
    }

    @Override
    public final String getParentLocation() {
        return this.getAliasAt(1);
    }

    @Override
    public final FileEntry getParentFile() {
        if (this.isRoot()) {
            return null;
        }
        // Example: "/abc/Music/def/song.mp3" is cut to "/abc/Music/def", then to "/abc/Music/",
        // the folder path; "/abc/Music/" becomes "/abc" and then "/", the root.
        String trimmed = this.path;
        if (this.isDirectory()) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        trimmed = trimmed.substring(0, trimmed.lastIndexOf('/'));
        int n = trimmed.lastIndexOf('/');
        if (n < 0) return null;
        if (n == trimmed.length()) return null;
        return new DriveFile(this.context, this.accountName, trimmed.substring(0, n + 1));
    }

    @Override
    public final String getName() {
        if (this.isRoot()) {
            return "/";
        }
        String trimmed = this.path;
        if (this.isDirectory()) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        int n = trimmed.lastIndexOf('/');
        // E.g. "/abc/Music/" loses its trailing "/" and yields "Music".
        if (n != trimmed.length()) return trimmed.substring(n + 1);
        return "";
    }

    @Override
    public final String getUrl() {
        // Unlike getAliasAt, the URL keeps ids as well as titles, the form fromUrl parses back.
        return new StringBuilder("alias://").append(this.accountName).append(this.path).toString();
    }

    @Override
    public final boolean isDirectory() {
        return this.path.endsWith("/");
    }

    public final boolean isRoot() {
        // A null fileId counts as root, so getName, getParentFile and getAliasAt treat an unusable
        // path like the root.
        if (this.fileId == null) return true;
        if (this.fileId.equals("root")) return true;
        return false;
    }

    @Override
    public final FileEntry[] listFiles(EntryFilter filter) throws IOException {
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        if (this.fileId != null) {
            // Lists up to 1000 children per page and follows nextPageToken until a page has none.
            String listUrl = API_URL + "?maxResults=1000&q='" + this.fileId + "'+in+parents+and+trashed+%3D+false";
            String pageParam = "";
            try {
                while (true) {
                    JSONObject json = this.requestJson(listUrl + pageParam, "GET");
                    if (!json.isNull("items")) {
                        JSONArray items = json.getJSONArray("items");
                        int n = items.length();
                        for (int i = 0; i < n; ++i) {
                            DriveFile driveFile = this.fileFromJson(items.getJSONObject(i));
                            // Entries fileFromJson rejects or the filter refuses are left out.
                            if (driveFile == null || !filter.accept(driveFile)) continue;
                            files.add(driveFile);
                        }
                    }
                    if (json.isNull("nextPageToken")) break;
                    pageParam = "&pageToken=" + URLEncoder.encode(json.getString("nextPageToken"), "UTF-8");
                }
            }
            catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
        // A null fileId yields an empty array without any request.
        return files.toArray(new FileEntry[0]);
    }

    @Override
    public final InputStream openStream() throws IOException {
        if (this.fileId == null) {
            throw new IOException("file not found");
        }
        try {
            // Any failure while opening, of any type, is rethrown as an IOException with the same
            // message.
            return new ForwardingInputStream(new MediaInputStream(this.context, this));
        }
        catch (Throwable throwable) {
            throw new IOException(throwable.getMessage());
        }
    }

    /**
     * Sends the request with the cached token first and retries once with a freshly requested token.
     */
    public final JSONObject requestJson(String url, String method) throws IOException, JSONException {
        // Without a cached token a single request is made with a freshly requested one.
        String token = this.fetchAccessToken(true);
        if (token == null) return MediaUtils.parseJsonResponse(MediaUtils.httpRequest(url, method, this.fetchAccessToken(false), true));
        try {
            return MediaUtils.parseJsonResponse(MediaUtils.httpRequest(url, method, token, true));
        }
        catch (Throwable throwable) {
            // Any failure of the first attempt, not only an auth error, is logged and retried; a
            // failure of the retry propagates.
            ErrorLog.log(throwable);
        }
        return MediaUtils.parseJsonResponse(MediaUtils.httpRequest(url, method, this.fetchAccessToken(false), true));
    }
}
