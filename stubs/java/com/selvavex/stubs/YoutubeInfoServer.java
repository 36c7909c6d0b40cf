package com.selvavex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for YouTube's video info endpoint (http://www.youtube.com/get_video_info, reached
 * through YoutubeParser.infoUrl). For GET /get_video_info?video_id=ID it answers, form-encoded as
 * the endpoint did, the video's title and its url_encoded_fmt_stream_map (one stream: url, then
 * quality and type); an unknown id gets status=fail. The videos are those added to its table.
 * Listens on 127.0.0.1 and stops itself after a minute.
 */
public final class YoutubeInfoServer extends LocalHttp {
	private final Map<String, String[]> videos = new ConcurrentHashMap<>();

	public YoutubeInfoServer() throws IOException {
		super("YoutubeInfoServer");
		server.createContext("/get_video_info", this::info);
	}

	/** The endpoint's address, for YoutubeParser.infoUrl. */
	public String infoUrl() {
		return url("get_video_info");
	}

	/** Adds a video: its id, title and the address its stream is served from. */
	public void addVideo(String id, String title, String streamUrl) {
		videos.put(id, new String[] {title, streamUrl});
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private void info(HttpExchange exchange) throws IOException {
		String id = params(exchange.getRequestURI().getRawQuery()).get("video_id");
		String[] video = id == null ? null : videos.get(id);
		String body;
		if (video == null) {
			body = "status=fail&errorcode=100&reason=" + enc("This video is unavailable.");
		} else {
			String stream = "url=" + enc(video[1]) + "&quality=medium&type=" + enc("audio/x-wav");
			body = "status=ok&video_id=" + enc(id) + "&title=" + enc(video[0]) + "&url_encoded_fmt_stream_map=" + enc(stream);
		}
		send(exchange, 200, "application/x-www-form-urlencoded", body);
	}
}
