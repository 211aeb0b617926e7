/*
 * The status page's second field is always 1 in this stub, whereas a real Shoutcast server reports
 * 0 there while no source is connected. Its listener counts come from plain file downloads this
 * class served, not from stream connections.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote servers the app talks to (track hosts, download sources and a Shoutcast
 * server's status page), for tests only. Binds 127.0.0.1 on a free port.
 * Serves the files under rootDir (Content-Length set, 404 when missing) and answers GET /7.html with a
 * Shoutcast-style status page once {@link #setShoutcast} was called: current, peak and unique listeners are
 * counted from the file connections it served (open now, most open at once, distinct client addresses).
 */
public class StubServer {

	private final File rootDir;
	private HttpServer server;
	private ExecutorService executor;
	private final Set<String> clients = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private boolean shoutcast;
	private int maxListeners;
	private int bitrate;
	private String songTitle;

	public StubServer(File rootDir) {
		this.rootDir = rootDir;
	}

	public void start() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", this::handle);
		this.executor = Executors.newCachedThreadPool();
		this.server.setExecutor(this.executor);
		this.server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + (path.startsWith("/") ? path.substring(1) : path);
	}

	public void stop() {
		this.server.stop(0);
		this.executor.shutdownNow();
	}

	/** Makes the server answer /7.html with these values (the listener counts are its own). */
	public synchronized void setShoutcast(int maxListeners, int bitrate, String songTitle) {
		this.shoutcast = true;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("/7.html".equals(path) && this.shoutcast) {
				String page;
				synchronized (this) {
					page = "<html><body>" + this.currentListeners + ",1," + this.peakListeners + "," + this.maxListeners + ","
							+ this.clients.size() + "," + this.bitrate + "," + this.songTitle + "</body></html>";
				}
				send(exchange, HttpURLConnection.HTTP_OK, page.getBytes(StandardCharsets.UTF_8), "text/html");
				return;
			}
			File file = new File(this.rootDir, path);
			if (!file.isFile()) {
				send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain");
				return;
			}
			synchronized (this) {
				this.currentListeners++;
				this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
				this.clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			}
			try {
				send(exchange, HttpURLConnection.HTTP_OK, Files.readAllBytes(file.toPath()), file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
			} finally {
				synchronized (this) {
					this.currentListeners--;
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
