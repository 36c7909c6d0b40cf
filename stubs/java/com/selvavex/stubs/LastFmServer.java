package com.selvavex.stubs;

/*
 * Stands for the Last.fm web service (API 2.0, http://ws.audioscrobbler.com/2.0/): the methods the
 * app calls. Users, sessions, scrobbles, loves and the items whose pages getInfo answers are held
 * here; signed methods check api_sig (MD5 of the sorted name+value pairs, then the secret) as the
 * service does. Listens on 127.0.0.1 on a free port and stops itself after a minute.
 */

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class LastFmServer extends LocalHttp {
	private final String apiKey;
	private final String secret;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> pages = new HashMap<>();
	/** "user: artist - track" of each accepted scrobble, in order. */
	public final List<String> scrobbles = Collections.synchronizedList(new ArrayList<>());
	/** "user: artist - track" of each loved track. */
	public final Set<String> loved = Collections.synchronizedSet(new LinkedHashSet<>());
	/** While set, getInfo answers wait for it to open (a slow service). */
	public volatile java.util.concurrent.CountDownLatch infoGate;
	/** Every method called, in order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	public LastFmServer(String apiKey, String secret) throws IOException {
		super("LastFmServer");
		this.apiKey = apiKey;
		this.secret = secret;
		server.createContext("/2.0/", this::handle);
	}

	/** The address to put in place of http://ws.audioscrobbler.com/2.0/. */
	public String url() {
		return url("2.0/");
	}

	public synchronized void addUser(String user, String password) {
		passwords.put(user, password);
	}

	/** Registers an item's page: kind is artist, track or album; name "artist" or "artist/track". */
	public synchronized void addPage(String kind, String name, String url) {
		pages.put(kind + ":" + name.toLowerCase(), url);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod()))
				params.putAll(params(body(exchange)));
			String method = params.getOrDefault("method", "").toLowerCase();
			calls.add(method);
			boolean json = "json".equals(params.get("format"));
			if (!apiKey.equals(params.get("api_key"))) {
				error(exchange, json, 10, "Invalid API key");
				return;
			}
			switch (method) {
			case "artist.getinfo":
			case "track.getinfo":
			case "album.getinfo":
				info(exchange, method.substring(0, method.indexOf('.')), params);
				return;
			case "auth.getmobilesession":
			case "track.scrobble":
			case "track.love":
			case "track.unlove":
				break;
			default:
				error(exchange, json, 3, "Invalid Method");
				return;
			}
			if (!signature(params).equals(params.get("api_sig"))) {
				error(exchange, json, 13, "Invalid method signature supplied");
				return;
			}
			String answer;
			synchronized (this) {
				if (method.equals("auth.getmobilesession")) {
					String user = params.get("username");
					String password = params.get("password");
					if (user == null || password == null || !password.equals(passwords.get(user))) {
						error(exchange, json, 4, "Authentication Failed");
						return;
					}
					String key = UUID.randomUUID().toString().replace("-", "");
					sessions.put(key, user);
					answer = "<session><name>" + user + "</name><key>" + key + "</key><subscriber>0</subscriber></session>";
				}
				else {
					String user = sessions.get(params.get("sk"));
					if (user == null) {
						error(exchange, json, 9, "Invalid session key - Please re-authenticate");
						return;
					}
					String item = user + ": " + params.get("artist") + " - " + params.get("track");
					if (method.equals("track.scrobble")) {
						scrobbles.add(item);
						answer = "<scrobbles accepted=\"1\" ignored=\"0\"/>";
					}
					else {
						if (method.equals("track.love"))
							loved.add(item);
						else
							loved.remove(item);
						answer = "";
					}
				}
			}
			send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">" + answer + "</lfm>");
		}
		finally {
			exchange.close();
		}
	}

	private void info(HttpExchange exchange, String kind, Map<String, String> params) throws IOException {
		String artist = params.getOrDefault("artist", "");
		String name = kind.equals("artist") ? artist : artist + "/" + params.getOrDefault(kind, "");
		java.util.concurrent.CountDownLatch gate = infoGate;
		if (gate != null) {
			try {
				gate.await(10, java.util.concurrent.TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				return;
			}
		}
		String url;
		synchronized (this) {
			url = pages.get(kind + ":" + name.toLowerCase());
		}
		if (url == null) {
			error(exchange, true, 6, "The " + kind + " you supplied could not be found");
			return;
		}
		send(exchange, 200, "application/json; charset=utf-8", "{\"" + kind + "\":{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}}");
	}

	private String signature(Map<String, String> params) throws IOException {
		StringBuilder base = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
			String key = entry.getKey();
			if (!key.equals("api_sig") && !key.equals("format") && !key.equals("callback"))
				base.append(key).append(entry.getValue());
		}
		base.append(secret);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(base.toString().getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void error(HttpExchange exchange, boolean json, int code, String message) throws IOException {
		if (json)
			send(exchange, 400, "application/json; charset=utf-8", "{\"error\":" + code + ",\"message\":\"" + message + "\"}");
		else
			send(exchange, code == 4 || code == 9 || code == 13 ? 403 : 400, "text/xml; charset=utf-8",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"" + code + "\">" + message + "</error></lfm>");
	}
}
