// Stand-in for the online tile servers named in MapSource/OverlaySource (tile.openstreetmap.org,
// opencyclemap, virtualearth, arcgisonline, WMS servers, ...), which can't be reached here. An HTTP
// server on 127.0.0.1 that draws every tile it is asked for (z/x/y text and a border) as an image;
// a source is pointed at it through the app's own override file
// <root>/Maverick/<tiles|overlays>/<folder>/mapserver.txt ("URL|ext|maxZoom|projection").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {
	private static final double HALF_WORLD = Math.PI * 6378137; // EPSG:3857 half extent, as DataSource's {bbox}
	private static final Pattern ZXY = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?/?$");
	private static final Pattern QUADKEY = Pattern.compile("/[a-z]?([0-3]+)(\\.\\w+)?$");

	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final AtomicInteger served = new AtomicInteger();
	private volatile String lastPath, lastAuthorization;

	/** @param port 0 picks any free port */
	public TileServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(pool);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Tiles answered with 200 so far. */
	public int getRequestCount() {
		return served.get();
	}

	/** Path and query of the last tile served. */
	public String getLastPath() {
		return lastPath;
	}

	/** Authorization header of the last request (NearMap sends "basic base64(login:pass)"). */
	public String getLastAuthorization() {
		return lastAuthorization;
	}

	/** URL template for this server, e.g. http://127.0.0.1:port/{z}/{x}/{y}.png */
	public String template(String ext) {
		return "http://127.0.0.1:" + getPort() + "/{z}/{x}/{y}." + ext;
	}

	/**
	 * Points a source at this server under a path of its own (the app caches tiles by URL): writes
	 * its mapserver.txt (spherical Mercator).
	 */
	public File pointSource(File root, String type, String folder, String ext, int maxZoom) throws IOException {
		return writeOverride(root, type, folder, template(ext).replace("/{z}", "/" + folder.replace(' ', '_') + "/{z}"), ext,
				maxZoom, 1);
	}

	/** Writes <root>/Maverick/<type>/<folder>/mapserver.txt as "URL|ext|maxZoom|projection". */
	public static File writeOverride(File root, String type, String folder, String url, String ext, int maxZoom, int projection)
			throws IOException {
		File f = new File(root, "Maverick/" + type + "/" + folder + "/mapserver.txt");
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		try {
			w.write(url + "|" + ext + "|" + maxZoom + "|" + projection + "\n");
		} finally {
			w.close();
		}
		return f;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		int[] zxy = parse(path, query == null ? "" : query);
		try {
			// A 404 comes only when no tile coordinates can be parsed; x and y are never checked
			// against the 2^z tiles of their zoom, and no zoom limit applies, so any parsed tile
			// is drawn.
			if (zxy == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String lower = path.toLowerCase() + "?" + (query == null ? "" : query.toLowerCase());
			String format = lower.contains("jp") ? "jpg" : lower.contains("gif") ? "gif" : "png";
			int size = param(query, "WIDTH", 256);
			byte[] body = draw(zxy, size, param(query, "HEIGHT", size), format);
			// The Authorization header is only stored for getLastAuthorization and never checked,
			// so a request with any credentials or none gets a tile, unlike a server that requires
			// a login.
			lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
			lastPath = path + (query == null ? "" : "?" + query);
			ex.getResponseHeaders().set("Content-Type", "image/" + (format.equals("jpg") ? "jpeg" : format));
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
			served.incrementAndGet();
		} finally {
			ex.close();
		}
	}

	/** {z, x, y} from x/y/z(oom) parameters, a BBOX in EPSG:3857 metres, a /z/x/y path or a quadkey. */
	static int[] parse(String path, String query) {
		int x = param(query, "x", -1), y = param(query, "y", -1), z = param(query, "z", param(query, "zoom", -1));
		if (x >= 0 && y >= 0 && z >= 0) return new int[] { z, x, y };
		Matcher m = Pattern.compile("(?i)BBOX=([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)").matcher(query);
		if (m.find()) {
			double minx = Double.parseDouble(m.group(1)), maxx = Double.parseDouble(m.group(3));
			double maxy = Double.parseDouble(m.group(4)), size = maxx - minx;
			// A real WMS server renders exactly the BBOX it is given, but this stub snaps the box
			// to the nearest tile and draws that tile's label instead.
			return new int[] { (int) Math.round(Math.log(2 * HALF_WORLD / size) / Math.log(2)),
					(int) Math.floor((minx + HALF_WORLD) / size + 1e-6), (int) Math.floor((HALF_WORLD - maxy) / size + 1e-6) };
		}
		m = ZXY.matcher(path);
		if (m.find()) return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		m = QUADKEY.matcher(path);
		if (m.find()) {
			String q = m.group(1);
			x = 0;
			y = 0;
			for (int i = 0; i < q.length(); i++) {
				int d = q.charAt(i) - '0';
				x = (x << 1) | (d & 1);
				y = (y << 1) | (d >> 1);
			}
			return new int[] { q.length(), x, y };
		}
		return null;
	}

	private static int param(String query, String name, int def) {
		if (query == null) return def;
		Matcher m = Pattern.compile("(?:^|&)" + name + "=(\\d+)(?:&|$)").matcher(query);
		return m.find() ? Integer.parseInt(m.group(1)) : def;
	}

	private static byte[] draw(int[] zxy, int w, int h, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(200 + (zxy[1] * 37 % 56), 200 + (zxy[2] * 53 % 56), 200 + (zxy[0] * 19 % 56)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.DARK_GRAY);
		g.setStroke(new BasicStroke(2));
		g.drawRect(1, 1, w - 3, h - 3);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		String s = zxy[0] + "/" + zxy[1] + "/" + zxy[2];
		g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
