/*
 * Codes, tokens and temporary links live only in this instance's maps, so a new stub accepts no
 * token from an earlier one, whereas Dropbox keeps refresh tokens valid until they are revoked.
 */
package com.selvavex.stubs;

/*
 * Stand-in for Dropbox (api.dropboxapi.com, content and www.dropbox.com): the API v2 calls the app
 * makes (files/list_folder and its continue pages, get_metadata, get_temporary_link with the
 * download it points at, delete_v2) over a folder of this machine, the oauth2/token endpoint
 * (PKCE code exchange and refresh), and the browser's authorize step (1/connect), which redirects
 * to the app's db-<key> scheme with a code the way Dropbox does once the user allows access.
 * One https server on 127.0.0.1 plays all hosts: new DbxHost(host, host, host, host). The SDK
 * builds its URLs as https://<host>/<path>, with no room for a port, so this server takes port
 * 443 (root, or CAP_NET_BIND_SERVICE).
 */

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropboxStub extends LocalHttps {
	/** Entries per list_folder page, so that a short folder already needs continue calls. */
	public static final int PAGE = 2;
	public static final String UID = "4711";

	public final File root;
	/** 127.0.0.1, for every field of the app's DbxHost. */
	public final String host;
	/** When set, the user refuses access at the authorize step. */
	public volatile boolean refuse;
	public volatile int refreshes;

	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Boolean> accessTokens = new HashMap<>();
	private final Map<String, Boolean> refreshTokens = new HashMap<>();
	private final Map<String, File> links = new HashMap<>();

	public DropboxStub(File root) throws Exception {
		super(443);
		this.root = root;
		host = base.substring(8);
		server.createContext("/", this::handle);
	}

	/** Every access token handed out so far expires, as they do after four hours. */
	public synchronized void expireTokens() {
		accessTokens.replaceAll((k, v) -> false);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/1/connect")) {
				authorize(ex);
			} else if (path.equals("/oauth2/token")) {
				token(ex);
			} else if (path.startsWith("/tmp/")) {
				File file;
				synchronized (this) {
					file = links.get(path.substring(5));
				}
				sendFile(ex, file, "application/octet-stream");
			} else if (path.startsWith("/2/files/")) {
				rpc(ex, path.substring(9), new JSONObject(body(ex)));
			} else {
				send(ex, 404, "text/plain", "unknown");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The page the browser opens: the user allows (or refuses) and is sent back to the app. */
	private void authorize(HttpExchange ex) throws Exception {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String back = "db-" + q.get("k") + "://1/connect?state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
		if (refuse) {
			redirect(ex, back + "&error=access_denied");
			return;
		}
		Map<String, String> extra = params(q.get("extra_query_params"));
		String code = UUID.randomUUID().toString();
		synchronized (this) {
			codes.put(code, extra.get("code_challenge"));
		}
		// The code comes as the "secret" of a token of type oauth2code:
		redirect(ex, back + "&oauth_token=oauth2code%3A&oauth_token_secret=" + code + "&uid=" + UID);
	}

	private void token(HttpExchange ex) throws Exception {
		Map<String, String> form = params(body(ex));
		JSONObject answer = new JSONObject();
		synchronized (this) {
			if ("authorization_code".equals(form.get("grant_type"))) {
				String challenge = codes.remove(form.get("code"));
				if (challenge == null || !challenge.equals(challenge(form.get("code_verifier")))) {
					send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"code doesn't exist or has expired\"}");
					return;
				}
				String refresh = UUID.randomUUID().toString();
				refreshTokens.put(refresh, true);
				answer.put("refresh_token", refresh).put("uid", UID).put("account_id", "dbid:" + UID);
			} else if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.containsKey(form.get("refresh_token"))) {
				send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token is invalid or revoked\"}");
				return;
			} else {
				refreshes++;
			}
			String access = UUID.randomUUID().toString();
			accessTokens.put(access, true);
			// The scope is fixed whatever was requested, where Dropbox reports the scopes actually
			// granted.
			answer.put("access_token", access).put("token_type", "bearer").put("expires_in", 14400).put("scope", "files.content.read files.content.write");
		}
		send(ex, 200, "application/json", answer.toString());
	}

	private void rpc(HttpExchange ex, String call, JSONObject arg) throws Exception {
		Boolean live;
		synchronized (this) {
			live = accessTokens.get(bearer(ex));
		}
		if (live == null || !live) {
			String tag = live == null ? "invalid_access_token" : "expired_access_token";
			send(ex, 401, "application/json", "{\"error_summary\":\"" + tag + "/\",\"error\":{\".tag\":\"" + tag + "\"}}");
			return;
		}
		if (call.equals("list_folder/continue")) {
			String[] cursor = new String(Base64.getUrlDecoder().decode(arg.getString("cursor")), StandardCharsets.UTF_8).split("\n");
			send(ex, 200, "application/json", page(cursor[0], Integer.parseInt(cursor[1])).toString());
			return;
		}
		// Arguments other than path and cursor, such as recursive and limit, are ignored, while
		// Dropbox honors them.
		String path = arg.getString("path");
		File file = new File(root, path);
		if (path.contains("..") || !file.exists() || call.equals("list_folder") && !file.isDirectory()) {
			send(ex, 409, "application/json", "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
			return;
		}
		JSONObject answer;
		if (call.equals("list_folder")) {
			answer = page(path, 0);
		} else if (call.equals("get_metadata")) {
			answer = metadata(path);
		} else if (call.equals("get_temporary_link")) {
			String id = UUID.randomUUID().toString();
			synchronized (this) {
				// These links never expire, unlike Dropbox's temporary links, which last four
				// hours.
				links.put(id, file);
			}
			JSONObject metadata = metadata(path);
			metadata.remove(".tag");
			answer = new JSONObject().put("metadata", metadata).put("link", base + "/tmp/" + id);
		} else if (call.equals("delete_v2")) {
			answer = new JSONObject().put("metadata", metadata(path));
			// The item is removed from disk for good, whereas Dropbox keeps deleted items
			// restorable for a while.
			delete(file);
		} else {
			send(ex, 400, "text/plain", "unknown call " + call);
			return;
		}
		send(ex, 200, "application/json", answer.toString());
	}

	private JSONObject page(String path, int offset) throws Exception {
		String[] names = new File(root, path).list();
		Arrays.sort(names);
		JSONArray entries = new JSONArray();
		int end = Math.min(names.length, offset + PAGE);
		for (int i = offset; i < end; i++) {
			entries.put(metadata(path + "/" + names[i]));
		}
		String cursor = Base64.getUrlEncoder().encodeToString((path + "\n" + end).getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put("entries", entries).put("cursor", cursor).put("has_more", end < names.length);
	}

	private JSONObject metadata(String path) throws Exception {
		File file = new File(root, path);
		String display = file.getCanonicalPath().substring(root.getCanonicalPath().length());
		// The SDK reads the subtype from ".tag" only when it comes first.
		JSONObject m = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
				.put("id", "id:" + Integer.toHexString(display.hashCode())).put("path_lower", display.toLowerCase(Locale.ROOT)).put("path_display", display);
		if (file.isDirectory()) {
			return m;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String modified = format.format(new Date(file.lastModified()));
		// File metadata here carries no content_hash, which Dropbox includes for files.
		return m.put("client_modified", modified).put("server_modified", modified)
				.put("rev", "0" + Long.toHexString(file.lastModified() | 0x100000000L)).put("size", file.length());
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
