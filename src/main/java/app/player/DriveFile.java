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

/**
 * Drive v2 entry named by account and a path of alternating id and title segments. Folders end
 * with '/'.
 */
public final class DriveFile
extends AbstractFile {
    /** Google's OpenID discovery document and Drive v2 files API; a test may point them at stand-ins. */
    public static Uri DISCOVERY_URI = Uri.parse("https://accounts.google.com/.well-known/openid-configuration");
    public static String API_URL = "https://www.googleapis.com/drive/v2/files";
    public static final Uri REDIRECT_URI = Uri.parse("com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect");
    public String accountName;
    public Context context;
    public String downloadUrl;
    public String fileId;
    public long fileSize = -1;
    public String path;

    public DriveFile(Context context, String string) {
        this(context, string, "/");
    }

    /**
     * The path alternates file ids and titles, so the id of the entry is its second-to-last segment.
     */
    public DriveFile(Context context, String string, String string2) {
        this.context = context;
        this.accountName = string;
        this.path = string2;
        this.fileId = null;
        if (string2.length() != 0) {
            if (string2.length() == 1) {
                if (!this.path.equals("/")) return;
                this.fileId = "root";
                return;
            }
            String[] arrstring = this.path.substring(1, this.path.length()).split("/");
            // Fewer than two segments, or an odd count, leave fileId null. Example:
            // "/id1/Music/id2/song.mp3" gives id2 and "/id1/Music/" gives id1.
            if (arrstring.length < 2) return;
            if (arrstring.length % 2 == 1) return;
            this.fileId = arrstring[arrstring.length - 2];
        }
    }

    public static DriveFile fromUrl(Context context, String string) {
        string = string.substring(8);
        int n = string.indexOf(47);
        if (n < 0) {
            return new DriveFile(context, string);
        }
        return new DriveFile(context, string.substring(0, n), string.substring(n));
    }

    public final String getAliasAt(int n) {
        if (this.isRoot()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder("alias://");
        stringBuilder.append(this.accountName);
        String[] arrstring = this.path.substring(1, this.path.length()).split("/");
        int n2 = 1;
        while (n2 < arrstring.length - n) {
            stringBuilder.append("/");
            stringBuilder.append(arrstring[n2]);
            n2 += 2;
        }
        return stringBuilder.toString();
    }

    public final DriveFile fileFromJson(JSONObject jSONObject) throws JSONException {
        String string = jSONObject.getString("id");
        String string2 = jSONObject.getString("title");
        // Only folders and entries with a downloadUrl become children. Everything else yields
        // null.
        boolean bl = "application/vnd.google-apps.folder".equals(jSONObject.isNull("mimeType") ? null : jSONObject.getString("mimeType"));
        String string3 = jSONObject.isNull("downloadUrl") ? null : jSONObject.getString("downloadUrl");
        if (bl || string3 != null) {
            // Appends id then title to this path, and folders get a trailing '/'. Example:
            // "/id1/Music/" plus id2 "song.mp3" gives "/id1/Music/id2/song.mp3".
            string3 = this.path + string + "/" + string2;
            string = bl ? string3 + "/" : string3;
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
            this.requestJson(API_URL + "/" + this.fileId, "DELETE");
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    @Override
    public final boolean exists() {
        // True exactly for non-folders.
        return !this.isDirectory();
    }

    /**
     * true returns the cached token from label, or null without a source. false refreshes through
     * AppAuth from the state in username, and throws "access denied" without a source or a token.
     */
    public final String fetchAccessToken(boolean bl) throws IOException {
        SourceConfig file = SourceRegistry.getSource(this.accountName);
        if (file != null) {
            if (bl) {
                return file.label;
            }
            try {
                net.openid.appauth.AuthorizationService authorizationService = new net.openid.appauth.AuthorizationService(this.context);
                try {
                    net.openid.appauth.TokenRequest tokenRequest = net.openid.appauth.AuthState.jsonDeserialize(file.username).createTokenRefreshRequest();
                    String[] arrstring = new String[]{null};
                    authorizationService.performTokenRequest(tokenRequest, new AuthCallback(arrstring));
                    // The callback stores the refreshed token and wakes this thread
                    synchronized (arrstring) {
                        // Checked under the lock, so a callback that already ran is not waited for
                        // until the timeout.
                        if (arrstring[0] == null) {
                            try {
                                arrstring.wait(AudioSettings.getConnectTimeout());
                            }
                            catch (Exception exception) {
                                ErrorLog.log(exception);
                            }
                        }
                        // On timeout the code falls through to the "access denied" throw.
                        if (arrstring[0] != null) {
                            file.label = arrstring[0];
                            String string = arrstring[0];
                            return string;
                        }
                    }
                }
                finally {
                    // Disposed on every path, including timeout.
                    authorizationService.dispose();
                }
            }
            catch (JSONException jSONException) {
                throw new IOException(jSONException.getMessage());
            }
        }
        if (bl) return null;
        throw new IOException("access denied");
    }

    public final void fetchDownloadInfo() throws IOException {
        try {
            JSONObject jSONObject = this.requestJson(API_URL + "/" + this.fileId + "?fields=downloadUrl%2CfileSize", "GET");
            if (jSONObject.isNull("downloadUrl")) {
                throw new IOException("file not found");
            }
            this.downloadUrl = jSONObject.getString("downloadUrl");
            // -1 when Drive gives no size, the same as the field's initial value.
            this.fileSize = jSONObject.isNull("fileSize") ? -1 : jSONObject.getLong("fileSize");
        }
        catch (JSONException jSONException) {
            throw new IOException(jSONException.getMessage());
        }
    }

    @Override
    public final FileEntry getChild(String string) throws IOException {
        if (this.fileId == null) {
            return null;
        }
        try {
            // The first segment is matched by exact title among non-trashed children. The rest
            // resolves from the first usable match, so with duplicate titles the first one wins.
            String[] arrstring = string.split("/", 2);
            // Backslashes and quotes in a Drive query value must be escaped
            String string2 = arrstring[0].replace("\\", "\\\\").replace("'", "\\'");
            JSONObject jSONObject = this.requestJson(API_URL + "?q='" + this.fileId + "'+in+parents+and+trashed+%3D+false+and+title+%3D+'" + URLEncoder.encode(string2, "UTF-8") + "'", "GET");
            if (jSONObject.isNull("items")) return null;
            JSONArray jSONArray = jSONObject.getJSONArray("items");
            int n = jSONArray.length();
            for (int n2 = 0; n2 < n; ++n2) {
                DriveFile driveFile = this.fileFromJson(jSONArray.getJSONObject(n2));
                if (driveFile != null) {
                    if (arrstring.length == 1) return driveFile;
                    return driveFile.getChild(arrstring[1]);
                }
            }
            return null;
        }
        catch (JSONException jSONException) {
            throw new IOException(jSONException.getMessage());
        }
    }

    @Override
    public final long getLength() {
        try {
            // Returns the modification time in ms from modifiedDate, or 0 on any failure.
            return MediaUtils.parseIsoDate(this.requestJson(API_URL + "/" + this.fileId + "?fields=modifiedDate", "GET").getString("modifiedDate")).getTime();
        }
        catch (Throwable throwable) {
            return 0;
        }
    }

    @Override
    public final String getName2() {
        return this.getAliasAt(1);
    }

    @Override
    public final FileEntry getParentFile() {
        if (this.isRoot()) {
            return null;
        }
        String string = this.path;
        // Drops the trailing '/', then the title and id segments. Example:
        // "/id1/Music/id2/song.mp3" gives "/id1/Music/", and "/id1/Music/" gives "/".
        if (this.isDirectory()) {
            string = string.substring(0, string.length() - 1);
        }
        string = string.substring(0, string.lastIndexOf(47));
        int n = string.lastIndexOf(47);
        if (n < 0) return null;
        if (n == string.length()) return null;
        return new DriveFile(this.context, this.accountName, string.substring(0, n + 1));
    }

    @Override
    public final String getPath() {
        // The last title segment, or "/" at root.
        if (this.isRoot()) {
            return "/";
        }
        String string = this.path;
        if (this.isDirectory()) {
            string = string.substring(0, string.length() - 1);
        }
        int n = string.lastIndexOf(47);
        if (n != string.length()) return string.substring(n + 1);
        return "";
    }

    @Override
    public final String getUrl() {
        return new StringBuilder("alias://").append(this.accountName).append(this.path).toString();
    }

    @Override
    public final boolean isDirectory() {
        return this.path.endsWith("/");
    }

    public final boolean isRoot() {
        if (this.fileId == null) return true;
        if (this.fileId.equals("root")) return true;
        return false;
    }

    @Override
    public final FileEntry[] listFiles(FileFilter2 fileFilter2) throws IOException {
        ArrayList<FileEntry> arrayList = new ArrayList<FileEntry>();
        // With no fileId the listing is empty.
        if (this.fileId != null) {
            // Up to 1000 items per page. The loop follows nextPageToken until it is absent.
            String string = API_URL + "?maxResults=1000&q='" + this.fileId + "'+in+parents+and+trashed+%3D+false";
            String string2 = "";
            try {
                while (true) {
                    JSONObject jSONObject = this.requestJson(string + string2, "GET");
                    if (!jSONObject.isNull("items")) {
                        JSONArray jSONArray = jSONObject.getJSONArray("items");
                        int n = jSONArray.length();
                        for (int i = 0; i < n; ++i) {
                            DriveFile driveFile = this.fileFromJson(jSONArray.getJSONObject(i));
                            if (driveFile == null || !fileFilter2.accept(driveFile)) continue;
                            arrayList.add(driveFile);
                        }
                    }
                    if (jSONObject.isNull("nextPageToken")) break;
                    string2 = "&pageToken=" + URLEncoder.encode(jSONObject.getString("nextPageToken"), "UTF-8");
                }
            }
            catch (JSONException jSONException) {
                throw new IOException(jSONException.getMessage());
            }
        }
        return arrayList.toArray(new FileEntry[0]);
    }

    @Override
    public final InputStream openStream() throws IOException {
        if (this.fileId == null) {
            throw new IOException("file not found");
        }
        try {
            ForwardingInputStream forwardingInputStream = new ForwardingInputStream(new MediaInputStream(this.context, this));
            return forwardingInputStream;
        }
        catch (Throwable throwable) {
            // Every failure reaches callers as IOException.
            throw new IOException(throwable.getMessage());
        }
    }

    /**
     * Sends the request with the cached token first and retries once with a freshly requested token.
     */
    public final JSONObject requestJson(String string, String string2) throws IOException, JSONException {
        String string3 = this.fetchAccessToken(true);
        // No cached token, so the first request already uses a refreshed one.
        if (string3 == null) return MediaUtils.parseJsonResponse(MediaUtils.httpRequest(string, string2, this.fetchAccessToken(false), true));
        try {
            return MediaUtils.parseJsonResponse(MediaUtils.httpRequest(string, string2, string3, true));
        }
        catch (Throwable throwable) {
            ErrorLog.log(throwable);
        }
        // Any failure with the cached token, not only an auth error, gets one retry with a
        // refreshed token. The retry's failure propagates.
        return MediaUtils.parseJsonResponse(MediaUtils.httpRequest(string, string2, this.fetchAccessToken(false), true));
    }
}
