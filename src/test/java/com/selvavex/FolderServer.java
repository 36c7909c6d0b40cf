package com.selvavex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

/** Serves the files of a folder over HTTP on 127.0.0.1 (Range "bytes=N-" honoured); stops itself after a minute. */
public final class FolderServer implements AutoCloseable {
	private final HttpServer server;
	private final Thread stopper;

	public FolderServer(File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "FolderServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from > 0) {
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			}
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(Arrays.copyOfRange(data, from, data.length));
			} catch (IOException e) {
				// the client went away
			}
		});
		server.start();
		stopper = new Thread(() -> {
			try {
				Thread.sleep(60000);
				server.stop(0);
			} catch (InterruptedException e) {
				// closed already
			}
		});
		stopper.setDaemon(true);
		stopper.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Override
	public void close() {
		stopper.interrupt();
		server.stop(0);
	}
}
