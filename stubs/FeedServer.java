/*
 * Stand-in for the feed and media host that Sprout reads from (the real host can't be had here).
 * A small HTTP server on 127.0.0.1 that serves the files of a folder: a folder's own address is
 * answered by the index.xml inside it, and a byte range (Range: bytes=a-b or bytes=a-) by 206
 * with that part of the file, as VideoLoader asks.
 *
 * Run: java stubs/FeedServer.java [port] [folder]   (defaults: 8642 and stubs/feed)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class FeedServer {
	public static final int PORT = 8642;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File root = new File(args.length > 1 ? args[1] : "stubs/feed");
		start(port, root);
		System.out.println("Feed stand-in serving " + root + " on http://127.0.0.1:" + port);
	}

	public static HttpServer start(int port, final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(root, exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (file.isDirectory()) {
			file = new File(file, "index.xml");
		}
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring("bytes=".length()).split("-", 2);
			start = Long.parseLong(bounds[0].trim());
			if (!bounds[1].trim().isEmpty()) {
				end = Math.min(end, Long.parseLong(bounds[1].trim()));
			}
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
				: name.endsWith(".mp4") ? "video/mp4" : "text/xml; charset=utf-8");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = end - start + 1;
		exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int read;
			while (count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1) {
				out.write(buffer, 0, read);
				count -= read;
			}
		}
	}
}
