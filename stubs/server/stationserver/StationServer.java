/*
 * Replacement for the station and price server that the app's URLs name, which can't be had:
 * it serves the made-up stations of stubs/stations.tsv on 127.0.0.1 port 80 (stubs/hosts points
 * the app's host names there). Pages: geo.php (stations near a point, XML), detail.php (a
 * station's HTML page), confirm.php and update.php (price reports). Reports change what it
 * serves until it is started again.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StationServer implements HttpHandler {

	/** Stations farther than this from the asked point are left out of geo.php. */
	static final double RADIUS_KM = 50;
	private static final String[] DIRECTIONS = {"N", "NO", "O", "SO", "S", "SW", "W", "NW"};

	private static HttpServer server;
	private static StationServer instance;

	/** Each station's columns by name, keyed by its id. */
	private final Map<String, Map<String, String>> stations = new LinkedHashMap<String, Map<String, String>>();

	StationServer(String dataFile) throws IOException {
		String[] header = null;
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			Map<String, String> station = new HashMap<String, String>();
			for (int i = 0; i < header.length; i++) {
				station.put(header[i], i < cells.length ? cells[i] : "");
			}
			stations.put(station.get("id"), station);
		}
	}

	/**
	 * Serves the data file (system property stations.file, default stubs/stations.tsv) afresh; the
	 * first call binds 127.0.0.1 on the port of system property stations.port (default 80).
	 */
	public static synchronized void start() throws IOException {
		instance = new StationServer(System.getProperty("stations.file", "stubs/stations.tsv"));
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1",
					Integer.getInteger("stations.port", 80)), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					instance.handle(exchange);
				}
			});
			server.start();
		}
	}

	/** Stops serving, so that the app's requests find no server. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Station server listening on " + server.getAddress());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body;
		String type = "text/html; charset=UTF-8";
		int status = 200;
		synchronized (this) {
			if (path.endsWith("/geo.php")) {
				body = geo(query);
				type = "text/xml; charset=UTF-8";
			} else if (path.endsWith("/detail.php")) {
				body = detail(query.get("tanke"));
			} else if (path.endsWith("/confirm.php")) {
				body = report(query, false);
			} else if (path.endsWith("/update.php")) {
				body = report(query, true);
			} else {
				body = "<html><body>Not found</body></html>";
				status = 404;
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Like the PHP server it replaces, the last value of a repeated parameter wins. */
	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	private String geo(Map<String, String> query) {
		double lat = parse(query.get("lat"));
		double lon = parse(query.get("lon"));
		String mode = String.valueOf(query.get("mode")).toLowerCase(Locale.ROOT);
		List<Map<String, String>> near = new ArrayList<Map<String, String>>();
		final Map<Map<String, String>, Double> distances = new HashMap<Map<String, String>, Double>();
		for (Map<String, String> station : stations.values()) {
			double km = distanceKm(lat, lon, parse(station.get("lat")), parse(station.get("lon")));
			if (mode.equals(station.get("mode")) && km <= RADIUS_KM) {
				near.add(station);
				distances.put(station, km);
			}
		}
		near.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tankstellen>\n");
		for (Map<String, String> s : near) {
			double bearing = Math.toDegrees(Math.atan2(parse(s.get("lon")) - lon, parse(s.get("lat")) - lat));
			xml.append("<tankstelle>");
			element(xml, "tanke", s.get("id"));
			element(xml, "distance", String.format(Locale.US, "%.1f", distances.get(s)));
			element(xml, "direction", DIRECTIONS[(int) Math.round((bearing + 360) % 360 / 45) % 8]);
			for (String name : new String[] {"name", "place", "street", "open", "h24", "d7", "ec", "kuka",
					"benz", "status", "lon", "lat", "price", "quality", "stand", "currency"}) {
				element(xml, name, s.get(name));
			}
			xml.append("</tankstelle>\n");
		}
		return xml.append("</tankstellen>\n").toString();
	}

	private String detail(String id) {
		Map<String, String> s = stations.get(id);
		if (s == null) {
			return "<html><body><p>Unknown station</p></body></html>";
		}
		String fuel = s.get("mode").toUpperCase(Locale.ROOT);
		String price = parse(s.get("price")) > 0 ? s.get("price") + " " + euro(s) + "/l (" + s.get("stand") + ")" : "-";
		return "<html><head><title>" + escape(s.get("name")) + "</title></head><body>\n<h1>" + escape(s.get("name"))
				+ "</h1>\n<p>" + escape(s.get("street")) + ", " + escape(s.get("place")) + "</p>\n<table>\n<tr><th>Preis</th><td>"
				+ fuel + " " + price + "</td></tr>\n<tr><th>Öffnungszeiten</th><td>" + escape(s.get("open"))
				+ "</td></tr>\n</table>\n</body></html>\n";
	}

	/** confirm.php dates the current price today; update.php stores a new one (and its message). */
	private String report(Map<String, String> query, boolean update) {
		Map<String, String> s = stations.get(query.get("tanke"));
		String udid = query.get("udid");
		if (udid == null || !udid.matches("[0-9a-f]{32}")) {
			return answer("Not registered", "This device is not registered.", 0);
		}
		if (s == null) {
			return answer("Unknown station", "There is no station " + query.get("tanke") + ".", 2);
		}
		if (update) {
			String price = String.valueOf(query.get("preis")).trim().replace(',', '.');
			if (!price.matches("\\d+(\\.\\d+)?") || Double.parseDouble(price) <= 0) {
				return answer("Price refused", "The price " + query.get("preis") + " is not a number.", 2);
			}
			s.put("price", price);
			if (query.get("nada") != null) {
				s.put("message", query.get("nada"));
			}
		}
		s.put("stand", new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date()));
		return answer("Thank you", update ? "The new price " + s.get("price") + " was stored."
				: "The price " + s.get("price") + " was confirmed.", 1);
	}

	private static String answer(String title, String text, int code) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><dict>\n<key>title</key><string>" + title
				+ "</string>\n<key>error</key><string>" + text + "</string>\n<key>result</key><string>" + code
				+ "</string>\n</dict></plist>\n";
	}

	private static String euro(Map<String, String> s) {
		return "EUR".equals(s.get("currency")) ? "€" : s.get("currency");
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static double parse(String number) {
		try {
			return Double.parseDouble(number);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Great-circle distance in km. */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
