package com.selvavex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stands in for YouTube's video info endpoint (http://www.youtube.com/get_video_info, reached
 * through YoutubeParser.infoUrl). For GET /get_video_info?video_id=ID it answers, form-encoded as
 * the endpoint did, the video's title and its url_encoded_fmt_stream_map (one stream: url, then
 * quality and type); an unknown id gets status=fail. The videos are those added to its table.
 * Listens on 127.0.0.1 and stops itself after a minute.
 */
public final class YoutubeInfoServer implements AutoCloseable {
	private final HttpServer server;
	private final Thread stopper;
	private final Map<String, String[]> videos = new ConcurrentHashMap<>();

	public YoutubeInfoServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "YoutubeInfoServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/get_video_info", this::info);
		server.start();
		stopper = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				return;
			}
			server.stop(0);
		});
		stopper.setDaemon(true);
		stopper.start();
	}

	/** The endpoint's address, for YoutubeParser.infoUrl. */
	public String infoUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/get_video_info";
	}

	/** Adds a video: its id, title and the address its stream is served from. */
	public void addVideo(String id, String title, String streamUrl) {
		videos.put(id, new String[] {title, streamUrl});
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private void info(HttpExchange exchange) throws IOException {
		String id = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("video_id=")) {
				id = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
			}
		}
		String[] video = id == null ? null : videos.get(id);
		String body;
		if (video == null) {
			body = "status=fail&errorcode=100&reason=" + enc("This video is unavailable.");
		} else {
			String stream = "url=" + enc(video[1]) + "&quality=medium&type=" + enc("audio/x-wav");
			body = "status=ok&video_id=" + enc(id) + "&title=" + enc(video[0]) + "&url_encoded_fmt_stream_map=" + enc(stream);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/x-www-form-urlencoded");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		stopper.interrupt();
		server.stop(0);
	}
}
