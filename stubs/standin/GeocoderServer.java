// Stand-in for the address geocoder FindPanel names (dev.virtualearth.net REST Locations), which
// can't be reached here. An HTTP server on 127.0.0.1 answering GET /REST/v1/Locations?query=..&
// userLocation=lat,lon in the JSON shape FindPanel parses (resourceSets[0].resources[]: name,
// point.coordinates, address, bbox, entityType), from the place list kept beside it (places.txt):
// the places whose name or address holds every word of the query, nearest to userLocation first.
// FindPanel is pointed at it through the "geocoder_server" setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GeocoderServer {
	private final HttpServer server;
	private final List<String[]> places = new ArrayList<String[]>();

	/** @param list the place list (see places.txt for its columns) */
	public GeocoderServer(File list) throws IOException {
		for (String l : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
			if (!l.startsWith("#") && l.contains("|")) places.add(l.split("\\|", -1));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/REST/v1/Locations", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Every request gets status 200 and only the query and userLocation parameters are
				// read, so any key or other parameter is ignored, unlike the real Locations
				// service, which rejects a request that lacks a valid key.
				byte[] body = answer(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	/** Base URL for the app's setting, e.g. http://127.0.0.1:port */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	String answer(String rawQuery) {
		String query = param(rawQuery, "query").toLowerCase(Locale.ROOT).trim();
		String[] from = param(rawQuery, "userLocation").split(",");
		final double lat = from.length == 2 ? Double.parseDouble(from[0]) : 0, lon = from.length == 2 ? Double.parseDouble(from[1]) : 0;
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : places) {
			String text = (p[0] + " " + p[4] + " " + p[5] + " " + p[6] + " " + p[7]).toLowerCase(Locale.ROOT);
			boolean all = query.length() > 0;
			for (String w : query.split("[\\s,]+")) all &= text.contains(w);
			if (all) found.add(p);
		}
		Collections.sort(found, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
			}
		});
		// Each resource carries only name, entityType, point, bbox and address, while the real
		// service also returns fields such as confidence and geocodePoints, which this stub never
		// sends.
		StringBuilder sb = new StringBuilder("{\"statusCode\":200,\"resourceSets\":[{\"estimatedTotal\":" + found.size() + ",\"resources\":[");
		for (int i = 0; i < found.size(); i++) {
			String[] p = found.get(i);
			sb.append(i > 0 ? "," : "").append("{\"name\":").append(str(p[0])).append(",\"entityType\":").append(str(p[1]))
					.append(",\"point\":{\"type\":\"Point\",\"coordinates\":[").append(p[2]).append("]},\"bbox\":[").append(p[3])
					.append("],\"address\":{");
			String[] keys = { "locality", "adminDistrict", "countryRegion", "formattedAddress" };
			String sep = "";
			for (int k = 0; k < keys.length; k++)
				if (p[4 + k].length() > 0) {
					sb.append(sep).append('"').append(keys[k]).append("\":").append(str(p[4 + k]));
					sep = ",";
				}
			sb.append("}}");
		}
		return sb.append("]}]}").toString();
	}

	private static double distance(String[] p, double lat, double lon) {
		String[] ll = p[2].split(",");
		double dLat = Double.parseDouble(ll[0]) - lat, dLon = (Double.parseDouble(ll[1]) - lon) * Math.cos(Math.toRadians(lat));
		return dLat * dLat + dLon * dLon;
	}

	private static String param(String rawQuery, String name) {
		if (rawQuery != null)
			for (String kv : rawQuery.split("&"))
				if (kv.startsWith(name + "=")) {
					try {
						return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
					} catch (Exception e) {
						return "";
					}
				}
		return "";
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
