package com.selvavex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for an Icecast/SHOUTcast streaming server. Each file of its folder is a mount point
 * (/name); the stream has no length, and a client that sends "Icy-MetaData: 1" gets an
 * icy-metaint header and, after every metaInt audio bytes, a metadata block (a length byte in
 * units of 16, then "StreamTitle='...';" padded with zeros) carrying the mount's current title,
 * or an empty block (length 0) when the title has not changed since the last block. Titles are
 * set by the source side, as Icecast's metadata update does. Listens on 127.0.0.1 and stops
 * itself after a minute.
 */
public final class IcyServer extends LocalHttp {
	private final File folder;
	private final int metaInt;
	private final Map<String, String> titles = new ConcurrentHashMap<>();

	public IcyServer(File folder, int metaInt) throws IOException {
		super("IcyServer");
		this.folder = folder;
		this.metaInt = metaInt;
		server.createContext("/", this::stream);
	}

	/** The title the mount's listeners get from the next metadata block on. */
	public void setTitle(String mount, String title) {
		titles.put("/" + mount, title);
	}

	private void stream(HttpExchange exchange) throws IOException {
		String mount = exchange.getRequestURI().getPath();
		File file = new File(folder, mount.substring(1));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
		exchange.getResponseHeaders().add("icy-name", mount.substring(1));
		if (meta) {
			exchange.getResponseHeaders().add("icy-metaint", Integer.toString(metaInt));
		}
		exchange.sendResponseHeaders(200, 0);
		String sent = null;
		try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
			byte[] audio = new byte[meta ? metaInt : 8192];
			int n;
			while ((n = in.readNBytes(audio, 0, audio.length)) > 0) {
				out.write(audio, 0, n);
				if (meta && n == metaInt) {
					String title = titles.get(mount);
					byte[] text = title == null || title.equals(sent) ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
					byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
					block[0] = (byte) ((text.length + 15) / 16);
					System.arraycopy(text, 0, block, 1, text.length);
					out.write(block);
					sent = title;
				}
				// paced a little, as a live stream arrives
				Thread.sleep(5);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		}
	}
}
