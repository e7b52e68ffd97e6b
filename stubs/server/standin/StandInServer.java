/*
 * Stand-in for the servers the app talks to, which cannot be had here: the weather service's
 * METAR/TAF station files, OpenWeatherMap's current weather, the autorouter sign-in and NOTAM
 * API, and the app's own server (data file, version file, APK, send-update form). One small HTTP
 * server on 127.0.0.1:80 serves them all from the files under stubs/data; the service host names
 * are pointed at it by stubs/hosts (-Djdk.net.hosts.file). Started in-process by the tests and by
 * the README start, or on its own through main().
 *
 * Settings (system properties, read on each request): standin.dir (stubs/data), standin.dataFile
 * (the aerodrome data file served), standin.appVersion (the app version offered, else the
 * content of app-version.txt), standin.submissions (where send-update posts are kept).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static ServerSocket socket;

	public static void main(String[] args) throws IOException, InterruptedException {
		start();
		System.out.println("Stand-in servers listening on 127.0.0.1:80");
		Thread.currentThread().join();
	}

	/** Starts the server once; a server already listening on the port is taken as this one. */
	public static synchronized void start() throws IOException {
		if (socket != null) return;
		try {
			socket = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return;
		}
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = socket.accept();
					new Thread(() -> handle(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "stand-in server");
		t.setDaemon(true);
		t.start();
	}

	private static File dir() {
		return new File(System.getProperty("standin.dir", "stubs/data"));
	}

	private static File dataFile() {
		return new File(System.getProperty("standin.dataFile", new File(dir(), "airportinfo.txt").getPath()));
	}

	private static void handle(Socket s) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			String requestLine = readLine(in);
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			// The request target is read as it was sent: the NOTAM query holds unencoded [ and ".
			String[] parts = requestLine.split(" ");
			String target = parts[1];
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
			Response r = route(parts[0], path, query, headers, new String(body, StandardCharsets.UTF_8));
			System.out.println("[stand-in] " + parts[0] + " " + target + " -> " + r.status);
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.1 " + r.status + " " + (r.status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + r.type
					+ "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Response route(String method, String path, String query, Map<String, String> headers, String body)
			throws IOException {
		Map<String, String> params = form(query);
		Matcher station = Pattern.compile("/data/(observations/metar|forecasts/taf)/stations/([A-Z0-9]{4})\\.TXT").matcher(path);
		if (method.equals("GET") && station.matches()) {
			return file(new File(dir(), (station.group(1).endsWith("metar") ? "metar/" : "taf/") + station.group(2) + ".TXT"));
		}
		if (method.equals("GET") && path.equals("/data/2.5/weather")) {
			return currentWeather(params);
		}
		if (method.equals("POST") && path.equals("/v1.0/oauth2/token")) {
			return signIn(form(body));
		}
		if (method.equals("GET") && path.equals("/v1.0/notam")) {
			return notams(query, headers.getOrDefault("authorization", ""));
		}
		if (method.equals("GET") && path.equals("/data/airportinfo.txt")) {
			return file(dataFile());
		}
		if (method.equals("GET") && path.equals("/data/version.txt")) {
			String app = System.getProperty("standin.appVersion", read(new File(dir(), "app-version.txt")).trim());
			String data = read(dataFile()).split("\n")[0].trim();
			return new Response(200, "text/plain", "APP: " + app + "\nDATA: " + data + "\n");
		}
		if (method.equals("GET") && path.equals("/download/AirportInfo.apk")) {
			Response r = file(new File(dir(), "AirportInfo.apk"));
			r.type = "application/vnd.android.package-archive";
			return r;
		}
		if (method.equals("POST") && path.equals("/sendupdate")) {
			return sendUpdate(form(body), body);
		}
		return new Response(404, "text/plain", "Not found\n");
	}

	/** OpenWeatherMap: the stored observation nearest to lat/lon, for a key of OWM's form. */
	private static Response currentWeather(Map<String, String> params) throws IOException {
		if (!params.getOrDefault("appid", "").matches("[0-9a-f]{32}")) {
			return new Response(401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key.\"}");
		}
		double lat = Double.parseDouble(params.get("lat"));
		double lon = Double.parseDouble(params.get("lon"));
		String nearest = null;
		double best = Double.MAX_VALUE;
		for (String line : lines(new File(dir(), "owm.txt"))) {
			double d = Math.hypot(number(line, "lat") - lat, number(line, "lon") - lon);
			if (d < best) {
				best = d;
				nearest = line;
			}
		}
		return nearest == null ? new Response(404, "application/json", "{\"cod\":404}") : new Response(200, "application/json", nearest);
	}

	/** autorouter sign-in: any non-empty client id and secret get a bearer token. */
	private static Response signIn(Map<String, String> params) {
		if (!"client_credentials".equals(params.get("grant_type")) || params.getOrDefault("client_id", "").isEmpty()
				|| params.getOrDefault("client_secret", "").isEmpty()) {
			return new Response(401, "application/json", "{\"error\":\"invalid_client\"}");
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return new Response(200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}

	/** autorouter NOTAMs: the stored NOTAMs whose item A names one of the requested aerodromes. */
	private static Response notams(String query, String authorization) throws IOException {
		if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
			return new Response(401, "application/json", "{\"error\":\"unauthorized\"}");
		}
		Matcher m = Pattern.compile("itemas=\\[([^\\]]*)\\]").matcher(query);
		String wanted = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
		List<String> rows = new ArrayList<>();
		Pattern itema = Pattern.compile("\"itema\":\\[([^\\]]*)\\]");
		for (String line : lines(new File(dir(), "notams.txt"))) {
			Matcher a = itema.matcher(line);
			if (!a.find()) continue;
			for (Matcher icao = Pattern.compile("\"([A-Z0-9]{4})\"").matcher(wanted); icao.find(); ) {
				if (a.group(1).contains(icao.group(0))) {
					rows.add(line);
					break;
				}
			}
		}
		return new Response(200, "application/json", "{\"total\":" + rows.size() + ",\"rows\":[" + String.join(",", rows) + "]}");
	}

	/** The app's send-update form: kept when its ICAO names an aerodrome of the data file served. */
	private static Response sendUpdate(Map<String, String> params, String body) throws IOException {
		String icao = params.getOrDefault("ICAO", "");
		boolean known = false;
		boolean aerodromes = false;
		for (String line : lines(dataFile())) {
			if (line.endsWith(":")) aerodromes = line.equals("AERODROME:");
			else if (aerodromes && line.split("\t")[0].equals(icao)) known = true;
		}
		if (!known) {
			return new Response(200, "text/plain", "UNKNOWN AERODROME\n");
		}
		File kept = new File(System.getProperty("standin.submissions", "target/sendupdate.txt"));
		Files.write(kept.toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return new Response(200, "text/plain", "OK\n");
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> m = new HashMap<>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static double number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":(-?[0-9.]+)").matcher(json);
		return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
	}

	private static Response file(File f) throws IOException {
		return f.isFile() ? new Response(200, "text/plain", Files.readAllBytes(f.toPath())) : new Response(404, "text/plain", "Not found\n");
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> lines(File f) throws IOException {
		List<String> out = new ArrayList<>();
		for (String l : read(f).split("\n")) if (!l.isBlank()) out.add(l);
		return out;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) != -1 && ch != '\n') if (ch != '\r') b.write(ch);
		return ch == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	private static class Response {
		final int status;
		String type;
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Response(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
