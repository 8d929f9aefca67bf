/*
 * Serves imitations of the text archive, the shopping site and the stats server from one loopback
 * HTTP server, routing each request in handle by path and host; stats posts are kept per product
 * under the object's lock, and any unmatched request gets a 404 with no body. Replies are made up
 * rather than fetched: search rows come from the query's hash, pictures are one-colour squares,
 * and every stats post gets the same ok reply.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the outside servers the app talks to, which can't be reached here: one HTTP server
 * on the loopback address.
 * <ul>
 * <li>Aozora Bunko (www.aozora.gr.jp): a request for NAME.zip answers a zip holding NAME.csv or
 * NAME.txt from the aozora/ folder beside this file, zipped when asked; 404 when there is none.</li>
 * <li>The shopping site of the ads (www.amazon.co.jp and its image host): a search answers ten
 * result rows with image links; a .jpg request answers a small solid picture.</li>
 * <li>The replacement-pair stats server (path /api/fadosh/product/HASH): keeps and prints each
 * JSON post a product receives.</li>
 * </ul>
 * The app reaches the first two through the JVM's http.proxyHost / http.proxyPort pointed at this
 * server (requests then carry the full URL), and the stats server through -Dfadosh.rubydb.
 * Run from the project root: java stubs/standin/StandInServer.java [port [data folder]]
 */
public class StandInServer {
	private final HttpServer server;
	private final File dataDir;
	private final Map<String, List<String>> posts = new HashMap<String, List<String>>();

	public StandInServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The JSON bodies the stats server received for a product, in order. */
	public synchronized List<String> received(String product) {
		List<String> l = posts.get(product);
		return l == null ? Collections.<String>emptyList() : new ArrayList<String>(l);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		byte[] body = null;
		String type = "text/html; charset=UTF-8";
		if (path.startsWith("/api/fadosh/product/") && "POST".equals(ex.getRequestMethod())) {
			body = stats(path.substring("/api/fadosh/product/".length()), ex.getRequestBody());
			type = "application/json";
		} else if (path.endsWith(".zip")) {
			body = zipOf(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
			type = "application/zip";
		} else if (path.endsWith(".jpg")) {
			body = picture(path);
			type = "image/jpeg";
		} else if (host != null && host.contains("amazon") && uri.getQuery() != null) {
			body = searchPage(uri.getQuery());
		}
		System.out.println("stand-in: " + ex.getRequestMethod() + " " + uri + " -> " + (body == null ? 404 : 200));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (body != null) os.write(body);
		}
	}

	private synchronized byte[] stats(String product, InputStream in) throws IOException {
		String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		posts.computeIfAbsent(product, k -> new ArrayList<String>()).add(json);
		System.out.println("stats: " + product + " received " + json + " (" + posts.get(product).size() + " in all)");
		return "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
	}

	private byte[] zipOf(String name) throws IOException {
		for (String suffix : new String[] { ".csv", ".txt" }) {
			File f = new File(new File(dataDir, "aozora"), name + suffix);
			if (!f.isFile()) continue;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream zos = new ZipOutputStream(bos)) {
				zos.putNextEntry(new ZipEntry(f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
			return bos.toByteArray();
		}
		return null;
	}

	/** Ten result rows for the keywords, each an id line followed by its image line. */
	private byte[] searchPage(String query) {
		StringBuilder sb = new StringBuilder("<html><body>\n");
		// The same keywords always yield the same ten ids, built from the query's hash, however
		// the keywords read.
		int seed = Math.abs(query.hashCode() % 100000);
		for (int i = 0; i < 10; i++) {
			String asin = String.format("B%04d%05d", i, seed);
			sb.append("<div id=\"result_").append(i).append("\" class=\"s-result\" name=\"").append(asin).append("\">\n");
			sb.append("<img class=\"s-image\" src=\"http://ecx.images-amazon.com/images/I/").append(asin).append("._SL160_.jpg\">\n");
			sb.append("</div>\n");
		}
		return sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A small solid square, its colour taken from the path. */
	private byte[] picture(String path) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f)));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bos);
		return bos.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StandInServer s = new StandInServer(port, new File(args.length > 1 ? args[1] : "stubs/standin"));
		System.out.println("stand-in listening on 127.0.0.1:" + s.port());
	}
}
