package com.selvavex.stubs;

/*
 * Stands for the Last.fm web service (API 2.0, http://ws.audioscrobbler.com/2.0/): the methods the
 * app calls. Users, sessions, scrobbles, loves and the items whose pages getInfo answers are held
 * here; signed methods check api_sig (MD5 of the sorted name+value pairs, then the secret) as the
 * service does. Listens on 127.0.0.1 on a free port until stop().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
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

public final class LastFmServer {
	private final HttpServer server;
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
		this.apiKey = apiKey;
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/2.0/", this::handle);
		server.start();
	}

	/** The address to put in place of http://ws.audioscrobbler.com/2.0/. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/2.0/";
	}

	public synchronized void addUser(String user, String password) {
		passwords.put(user, password);
	}

	/** Registers an item's page: kind is artist, track or album; name "artist" or "artist/track". */
	public synchronized void addPage(String kind, String name, String url) {
		pages.put(kind + ":" + name.toLowerCase(), url);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					body.write(buf, 0, n);
				params.putAll(parse(body.toString("UTF-8")));
			}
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
			send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">" + answer + "</lfm>");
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
		send(exchange, 200, "application/json", "{\"" + kind + "\":{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}}");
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
			send(exchange, 400, "application/json", "{\"error\":" + code + ",\"message\":\"" + message + "\"}");
		else
			send(exchange, code == 4 || code == 9 || code == 13 ? 403 : 400, "text/xml",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"" + code + "\">" + message + "</error></lfm>");
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> parse(String text) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (text == null || text.isEmpty())
			return params;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
