/*
 * Drive ids exist only in this instance's memory: a file gets a random id the first time it is
 * listed or fetched. So ids differ between stubs, unlike Drive's stable ids.
 */
package com.selvavex.stubs;

/*
 * Stand-in for Google (accounts.google.com, oauth2.googleapis.com and www.googleapis.com/drive/v2):
 * the OpenID discovery document, the authorize page (which sends the browser back to the app's
 * redirect URI with a code, or with access_denied when the user refuses), the token endpoint
 * (code exchange with PKCE, refresh) and the Drive v2 calls the app makes over a folder of this
 * machine: files list by parent ('<id>' in parents, optionally by title) with pages, a file's
 * fields, delete, and the download of the item's downloadUrl with the bearer token.
 */

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleStub extends LocalHttps {
	/** Items per files page, so that a short folder already has a nextPageToken. */
	public static final int PAGE = 2;
	public static final String FOLDER = "application/vnd.google-apps.folder";

	public final File root;
	/** When set, the user refuses access on the authorize page. */
	public volatile boolean refuse;
	public volatile int refreshes;

	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Boolean> accessTokens = new HashMap<>();
	private final Map<String, Boolean> refreshTokens = new HashMap<>();
	/** Drive ids of the files seen so far, and the other way round; the root is "root". */
	private final Map<String, File> files = new HashMap<>();
	private final Map<File, String> ids = new HashMap<>();

	public GoogleStub(File root) throws Exception {
		super(0);
		this.root = root.getCanonicalFile();
		files.put("root", this.root);
		ids.put(this.root, "root");
		server.createContext("/", this::handle);
	}

	public String discoveryUri() {
		return base + "/.well-known/openid-configuration";
	}

	public String apiUrl() {
		return base + "/drive/v2/files";
	}

	/** Every access token handed out so far expires, as they do after an hour. */
	public synchronized void expireTokens() {
		accessTokens.replaceAll((k, v) -> false);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if (path.equals("/.well-known/openid-configuration")) {
				send(ex, 200, "application/json", new JSONObject().put("issuer", base).put("authorization_endpoint", base + "/o/oauth2/v2/auth")
						.put("token_endpoint", base + "/token").put("jwks_uri", base + "/oauth2/v3/certs")
						.put("response_types_supported", new JSONArray().put("code")).put("subject_types_supported", new JSONArray().put("public"))
						.put("id_token_signing_alg_values_supported", new JSONArray().put("RS256")).toString());
			} else if (path.equals("/o/oauth2/v2/auth")) {
				authorize(ex, q);
			} else if (path.equals("/token")) {
				token(ex, params(body(ex)));
			} else if (!authorized(ex)) {
				send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
			} else if (path.startsWith("/download/")) {
				sendFile(ex, file(path.substring(10)), "application/octet-stream");
			} else if (path.equals("/drive/v2/files")) {
				list(ex, q);
			} else if (path.startsWith("/drive/v2/files/")) {
				File file = file(path.substring(16));
				if (file == null || !file.exists()) {
					send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
				} else if (ex.getRequestMethod().equals("DELETE")) {
					delete(file);
					send(ex, 204, null, "");
				} else {
					JSONObject item = item(file);
					// fields is read as a flat comma list of top-level names, so nested selectors
					// such as parents(id) match nothing here, unlike Drive.
					if (q.containsKey("fields")) {
						JSONObject some = new JSONObject();
						for (String field : q.get("fields").split(",")) {
							if (item.has(field)) {
								some.put(field, item.get(field));
							}
						}
						item = some;
					}
					send(ex, 200, "application/json", item.toString());
				}
			} else {
				send(ex, 404, "text/plain", "unknown");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private synchronized boolean authorized(HttpExchange ex) {
		Boolean live = accessTokens.get(bearer(ex));
		return live != null && live;
	}

	private void authorize(HttpExchange ex, Map<String, String> q) throws Exception {
		String back = q.get("redirect_uri") + "?state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
		if (refuse) {
			redirect(ex, back + "&error=access_denied");
			return;
		}
		String code = UUID.randomUUID().toString();
		synchronized (this) {
			// client_id and response_type are never checked and any redirect_uri is accepted,
			// whereas Google rejects unknown clients and unregistered redirect URIs.
			codes.put(code, q.get("code_challenge") + " " + q.get("redirect_uri"));
		}
		redirect(ex, back + "&code=" + code + "&scope=" + URLEncoder.encode(q.get("scope"), StandardCharsets.UTF_8));
	}

	private void token(HttpExchange ex, Map<String, String> form) throws Exception {
		JSONObject answer = new JSONObject();
		synchronized (this) {
			if ("authorization_code".equals(form.get("grant_type"))) {
				String expected = codes.remove(form.get("code"));
				if (expected == null || !expected.equals(challenge(form.get("code_verifier")) + " " + form.get("redirect_uri"))) {
					send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Bad Request\"}");
					return;
				}
				String refresh = UUID.randomUUID().toString();
				refreshTokens.put(refresh, true);
				answer.put("refresh_token", refresh);
			} else if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.containsKey(form.get("refresh_token"))) {
				send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Token has been expired or revoked.\"}");
				return;
			} else {
				refreshes++;
			}
			String access = UUID.randomUUID().toString();
			accessTokens.put(access, true);
			// The scope is fixed whatever was requested, where Google reports the scopes actually
			// granted.
			answer.put("access_token", access).put("token_type", "Bearer").put("expires_in", 3599).put("scope", "https://www.googleapis.com/auth/drive");
		}
		send(ex, 200, "application/json", answer.toString());
	}

	/** files?q='<id>' in parents and trashed = false [and title = '<name>'], PAGE items a page. */
	private void list(HttpExchange ex, Map<String, String> q) throws Exception {
		String query = q.getOrDefault("q", "");
		// Only the parent and title terms of q are read; trashed and every other clause are
		// ignored, while Drive evaluates the whole query.
		Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(query);
		Matcher title = Pattern.compile("title = '((?:[^'\\\\]|\\\\.)*)'").matcher(query);
		File folder = parent.find() ? file(parent.group(1)) : null;
		if (folder == null || !folder.isDirectory()) {
			send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
			return;
		}
		String[] names = folder.list();
		Arrays.sort(names);
		List<String> matching = new ArrayList<>();
		String wanted = title.find() ? title.group(1).replaceAll("\\\\(.)", "$1") : null;
		for (String name : names) {
			if (wanted == null || wanted.equals(name)) {
				matching.add(name);
			}
		}
		int offset = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
		// Pages hold at most PAGE items even when maxResults is larger, whereas Drive fills pages
		// up to maxResults.
		int end = Math.min(matching.size(), offset + Math.min(PAGE, Integer.parseInt(q.getOrDefault("maxResults", "100"))));
		JSONArray items = new JSONArray();
		for (int i = offset; i < end; i++) {
			items.put(item(new File(folder, matching.get(i))));
		}
		JSONObject answer = new JSONObject().put("kind", "drive#fileList").put("items", items);
		if (end < matching.size()) {
			answer.put("nextPageToken", String.valueOf(end));
		}
		send(ex, 200, "application/json", answer.toString());
	}

	private JSONObject item(File file) throws Exception {
		String id;
		synchronized (this) {
			id = ids.get(file);
			if (id == null) {
				id = "0B" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
				ids.put(file, id);
				files.put(id, file);
			}
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject item = new JSONObject().put("kind", "drive#file").put("id", id).put("title", file.getName())
				.put("modifiedDate", format.format(new Date(file.lastModified())));
		if (file.isDirectory()) {
			return item.put("mimeType", FOLDER);
		}
		// Every file is reported as audio/x-wav whatever its content, while Drive reports the type
		// it has stored.
		return item.put("mimeType", "audio/x-wav").put("fileSize", String.valueOf(file.length())).put("downloadUrl", base + "/download/" + id);
	}

	private synchronized File file(String id) {
		return files.get(id);
	}

	private synchronized void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
		files.remove(ids.remove(file));
	}
}
