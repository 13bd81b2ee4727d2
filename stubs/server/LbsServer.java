// Replacement for the app's server and the outside hosts it calls (test class path only): routing, requests, envelopes, data.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * A small HTTP server on 127.0.0.1 that answers what the app asks of its own API and of the outside
 * hosts it names. The app rewrites http://HOST/PATH?Q to {@code <lbs.server>/HOST/PATH?Q}, so the
 * first path segment is the original host. Outside hosts are routed on "host/path"; the app's own
 * API on the last two path segments ("module/action", a ".json" suffix dropped) whatever host and
 * prefix come before them. Data comes from server/data.json, loaded fresh at each start.
 */
public class LbsServer {
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** Handlers of the app's own API by "module/action". */
	static final Map<String, Handler> API = new HashMap<>();
	/** Handlers of outside hosts by "host/path", by "*" + "/path" (any host) or by "host/" + "*" (any path). */
	static final Map<String, Handler> HOSTS = new HashMap<>();

	static {
		InnerApi.install();
		ShopApi.install();
		ShopsApi.install();
		CouponApi.install();
		DiscountApi.install();
		AccountApi.install();
		CardApi.install();
		ExchangeApi.install();
		ActionApi.install();
		BackgroundApi.install();
		TrafficApi.install();
		WebApi.install();
		ScreensApi.install();
		HOSTS.put("img.portal.example/*", LbsServer::image);
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
	static Map<String, Object> data;
	/** Session cookie value to uid. */
	static final Map<String, Long> SESSIONS = new HashMap<>();
	static final String COOKIE = "LBSSESSID";
	static boolean verbose;
	private static HttpServer server;
	private static String previous;

	/** Starts on a free port (or the given one), sets the system property lbs.server and returns its value; stop() puts back the value it had. */
	public static synchronized String start(int port) throws Exception {
		stop();
		try (InputStreamReader in = new InputStreamReader(LbsServer.class.getResourceAsStream("/server/data.json"),
				StandardCharsets.UTF_8)) {
			data = GSON.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
		}
		SESSIONS.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", LbsServer::serve);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		previous = System.setProperty("lbs.server", url);
		return url;
	}

	public static String start() throws Exception {
		return start(0);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			if (previous == null)
				System.clearProperty("lbs.server");
			else
				System.setProperty("lbs.server", previous);
		}
	}

	/** Started by hand: prints the base URL and serves until killed. Optional argument: the port. */
	public static void main(String[] args) throws Exception {
		verbose = true;
		System.out.println("lbs.server=" + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	static void serve(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			Handler h = HOSTS.get(r.host + "/" + r.path);
			if (h == null)
				h = HOSTS.get("*/" + r.path);
			if (h == null)
				h = HOSTS.get(r.host + "/*");
			if (h == null)
				h = API.get(r.tail);
			Object out = h == null ? new Raw(404, "application/json", json(fail(404, "无此接口: " + r.path))) : h.handle(r);
			Raw raw = out instanceof Raw ? (Raw) out : new Raw(200, "application/json; charset=utf-8", json(out));
			if (verbose)
				System.out.println(ex.getRequestMethod() + " /" + r.host + "/" + r.path + " " + r.params + " -> " + raw.code);
			for (String c : r.setCookies)
				ex.getResponseHeaders().add("Set-Cookie", c);
			ex.getResponseHeaders().putAll(raw.headers);
			ex.getResponseHeaders().set("Content-Type", raw.type);
			ex.sendResponseHeaders(raw.code, raw.body.length == 0 ? -1 : raw.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(raw.body);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				byte[] b = json(fail(500, String.valueOf(e)));
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** One request: host segment, path after it, API tail, parameters (query and body), files, cookies. */
	public static class Req {
		public final HttpExchange ex;
		public final String host, path, tail;
		public final Map<String, List<String>> params = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();
		public final List<String> setCookies = new ArrayList<>();

		Req(HttpExchange ex) throws Exception {
			this.ex = ex;
			String p = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
			int i = p.indexOf('/');
			host = decode(i < 0 ? p : p.substring(0, i));
			path = i < 0 ? "" : decode(p.substring(i + 1));
			String[] seg = path.replaceAll("\\.json$", "").split("/");
			tail = seg.length < 2 ? path : seg[seg.length - 2] + "/" + seg[seg.length - 1];
			parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/") && m.find())
				parseMultipart(body, m.group(1));
			else if (body.length > 0)
				parseQuery(new String(body, StandardCharsets.UTF_8));
		}

		void add(String k, String v) {
			params.computeIfAbsent(k.replaceAll("\\[\\]$", ""), x -> new ArrayList<>()).add(v);
		}

		void parseQuery(String q) {
			if (q == null || q.isEmpty())
				return;
			for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				if (!kv.isEmpty())
					add(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
			}
		}

		void parseMultipart(byte[] body, String boundary) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(Pattern.quote("--" + boundary))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
				if (!name.find())
					continue;
				String v = part.substring(h + 4).replaceAll("\r\n$", "");
				byte[] bytes = v.getBytes(StandardCharsets.ISO_8859_1);
				if (part.substring(0, h).contains("filename="))
					files.put(name.group(1), bytes);
				else
					add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}

		/** The first value of a parameter, or "" when absent. */
		public String p(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? "" : v.get(0);
		}

		public int i(String k, int def) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public List<String> all(String k) {
			return params.getOrDefault(k, new ArrayList<>());
		}

		public boolean has(String k) {
			return !p(k).isEmpty();
		}

		public String header(String k) {
			return ex.getRequestHeaders().getFirst(k);
		}

		public String cookie(String name) {
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
				for (String c : h.split(";\\s*"))
					if (c.startsWith(name + "="))
						return c.substring(name.length() + 1);
			return null;
		}

		/** Basic credentials {user, password}, or null. The old client sends each as "<?=base64?>" + Base64. */
		public String[] basic() {
			String a = header("Authorization");
			if (a == null || !a.startsWith("Basic "))
				return null;
			String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			for (int k = 0; k < up.length; k++)
				if (up[k].startsWith("<?=base64?>"))
					up[k] = new String(Base64.getDecoder().decode(up[k].substring(11)), StandardCharsets.UTF_8);
			return up.length == 2 ? up : null;
		}

		/** The user of valid Basic credentials, else of the session cookie, else null. */
		public Map<String, Object> user() {
			String[] up = basic();
			if (up != null)
				return InnerApi.check(up[0], up[1]);
			Long uid = SESSIONS.get(cookie(COOKIE));
			return uid == null ? null : find("users", "uid", uid);
		}

		/** Starts a session for the user and sends its cookie. */
		public void login(Map<String, Object> user) {
			String token = UUID.randomUUID().toString().replace("-", "");
			SESSIONS.put(token, l(user.get("uid")));
			setCookies.add(COOKIE + "=" + token + "; Path=/");
		}

		/** The "location" parameter (Base64 JSON {lat, lng}, degrees or E6, or "lat,lng"), else the city's centre. */
		public double[] location() {
			String loc = p("location").replace(' ', '+');
			try {
				Map<String, Object> m = GSON.fromJson(new String(Base64.getMimeDecoder().decode(loc), StandardCharsets.UTF_8),
						new TypeToken<Map<String, Object>>() {}.getType());
				double lat = d(m.get("lat")), lng = d(m.get("lng"));
				return Math.abs(lat) > 1000 ? new double[] { lat / 1e6, lng / 1e6 } : new double[] { lat, lng };
			} catch (Exception e) {
				String[] ll = loc.split(",");
				if (ll.length == 2)
					return new double[] { d(ll[0]), d(ll[1]) };
			}
			Map<String, Object> c = city(this);
			return new double[] { d(c.get("lat")), d(c.get("lng")) };
		}
	}

	/** A plain answer: status, content type, body and extra headers. */
	public static class Raw {
		final int code;
		final String type;
		final byte[] body;
		final Map<String, List<String>> headers = new HashMap<>();

		public Raw(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		public Raw header(String k, String v) {
			headers.put(k, List.of(v));
			return this;
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] json(Object o) {
		return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	// ---- envelopes: {status, type, message}; status 0 with type SUCCESS is success ----

	public static Map<String, Object> ok(Object message) {
		return map("status", 0, "type", "SUCCESS", "message", message);
	}

	public static Map<String, Object> fail(int status, String message) {
		return map("status", status, "type", "ERROR", "message", message);
	}

	/** Page "page" (from 1) of the list: {page, total, max_page, perpage, extras, data}. */
	public static Map<String, Object> page(List<?> items, Req r, int perpage) {
		int page = Math.max(1, r.i("page", 1)), total = items.size();
		int from = Math.min(total, (page - 1) * perpage);
		return map("page", page, "total", total, "max_page", (total + perpage - 1) / perpage, "perpage", perpage,
				"extras", new LinkedHashMap<>(), "data", items.subList(from, Math.min(total, from + perpage)));
	}

	/** The items after the one whose id is "since_id" (from the start when 0): {since_id, last_id, has_more, perpage, extras, data}. */
	public static Map<String, Object> since(List<Map<String, Object>> items, Req r, int perpage) {
		long since = r.i("since_id", 0);
		int from = 0;
		for (int k = 0; since != 0 && k < items.size(); k++)
			if (l(items.get(k).get("id")) == since)
				from = k + 1;
		List<Map<String, Object>> d = items.subList(from, Math.min(items.size(), from + perpage));
		return map("since_id", since, "last_id", d.isEmpty() ? since : l(d.get(d.size() - 1).get("id")),
				"has_more", from + d.size() < items.size(), "perpage", perpage, "extras", new LinkedHashMap<>(), "data", d);
	}

	// ---- data helpers ----

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> list(String key) {
		return (List<Map<String, Object>>) data.computeIfAbsent(key, k -> new ArrayList<>());
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> params() {
		return (Map<String, Object>) data.get("params");
	}

	/** The first item of the list whose field equals the value (numbers compared as numbers), or null. */
	public static Map<String, Object> find(String key, String field, Object value) {
		for (Map<String, Object> m : list(key)) {
			Object v = m.get(field);
			if (v instanceof Number && value != null ? d(v) == d(value) : String.valueOf(v).equals(String.valueOf(value)))
				return m;
		}
		return null;
	}

	/** The city named by the "city" parameter (with or without 市), else the first city (合肥市). */
	public static Map<String, Object> city(Req r) {
		String c = r.p("city").replace("市", "");
		for (Map<String, Object> m : list("cities"))
			if (!c.isEmpty() && String.valueOf(m.get("title")).replace("市", "").equals(c))
				return m;
		return list("cities").get(0);
	}

	public static boolean inCity(Map<String, Object> item, Map<String, Object> city) {
		return String.valueOf(city.get("title")).equals(item.get("city"));
	}

	@SafeVarargs
	public static <T> List<T> listOf(T... items) {
		return new ArrayList<>(List.of(items));
	}

	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	public static double d(Object o) {
		try {
			return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long l(Object o) {
		return (long) d(o);
	}

	public static boolean b(Object o) {
		return Boolean.TRUE.equals(o);
	}

	public static String s(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	/** Seconds since the epoch of "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd:HH" (local time). */
	public static long secs(Object date) {
		String t = s(date);
		String f = t.length() > 13 ? "yyyy-MM-dd HH:mm" : t.length() > 10 ? "yyyy-MM-dd:HH" : "yyyy-MM-dd";
		try {
			return new SimpleDateFormat(f).parse(t).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	/** Haversine distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1) / 2, dLng = Math.toRadians(lng2 - lng1) / 2;
		double a = Math.sin(dLat) * Math.sin(dLat)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng) * Math.sin(dLng);
		return 2 * 6371009 * Math.asin(Math.sqrt(a));
	}

	/** "850m" under a kilometre, else "1.2km". */
	public static String distanceText(double metres) {
		return metres < 1000 ? Math.round(metres) + "m" : String.format("%.1fkm", metres / 1000);
	}

	/** Image host: a user's latest uploaded avatar at each address of its path; else a small PNG of one colour taken from the path, so each picture differs and loads. */
	static Object image(Req r) throws Exception {
		Map<String, Object> owner = list("users").stream().filter(u -> s(u.get("avatar")).replaceFirst("\\?.*", "")
				.equals("http://img.portal.example/" + r.path)).findFirst().orElse(null);
		if (owner != null && owner.get("avatar_data") != null)
			return new Raw(200, "image/jpeg", (byte[]) owner.get("avatar_data"));
		BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((r.path.hashCode() & 0xff) / 255f, 0.5f, 0.85f)));
		g.fillRect(0, 0, 64, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Raw(200, "image/png", out.toByteArray());
	}
}
