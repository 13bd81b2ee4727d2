// Replacement for the app's server and the outside hosts it calls (test class path only): coach pages, train JSON, remaining tickets, violation captcha, traffic/weizhang, the map's bus stops and transit plans.
package server;

import static server.LbsServer.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class TrafficApi {
	/** Captcha text by the session id its image set. */
	public static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>();
	static final String SESSION = "ASP.NET_SessionId";
	static final int COACH_PERPAGE = 5;
	/** Price and seat keys of the train JSON by the seat class of the data. */
	static final String[][] SEATS = { { "硬座", "hardSitPrice" }, { "软座", "softSitPrice" }, { "硬卧", "hardSleepPrices" },
			{ "软卧", "softSleepPrices" }, { "一等座", "firstClassSitPrice" }, { "二等座", "secondClassSitPrice" },
			{ "商务座", "specialSitPrices" }, { "高级软卧", "advPrices" } };
	/** The 12306 seat columns after 历时, with the seat class of the data each counts. */
	static final String[][] TICKETS = { { "商务座", "商务座" }, { "特等座", "" }, { "一等", "一等座" }, { "二等", "二等座" },
			{ "高卧", "高级软卧" }, { "软卧", "软卧" }, { "硬卧", "硬卧" }, { "软座", "软座" }, { "硬座", "硬座" }, { "无座", "" },
			{ "其他", "" } };

	static void install() {
		HOSTS.put("3g.trip8080.com/timeTable.htm", TrafficApi::timeTable);
		HOSTS.put("3g.trip8080.com/station.htm", TrafficApi::stations);
		HOSTS.put("3g.trip8080.com/czDetail.htm", TrafficApi::stationDetail);
		HOSTS.put("apps.virsir.com/train_query_timetable", TrafficApi::timetable);
		HOSTS.put("apps.virsir.com/train_query_middle", TrafficApi::middle);
		HOSTS.put("apps.trainquery.example/train_query_station", TrafficApi::trainsThrough);
		HOSTS.put("dynamic.12306.cn/otsquery/query/queryRemanentTicketAction.do", TrafficApi::remainingTickets);
		HOSTS.put("www.hfjjzd.gov.cn/hfwebquery/VerifyCode.aspx", TrafficApi::captcha);
		API.put("traffic/weizhang", TrafficApi::weizhang);
		HOSTS.put("poi.mapapi.example/nearby", TrafficApi::busStops);
		HOSTS.put("client.map.baidu.com/", TrafficApi::busRoutes);
	}

	// ---- coach pages (3g.trip8080.com): HTML whose script holds the rows, each value URL-encoded ----

	/** Coach cities, numbered in order of first appearance in the stations, then the lines' destinations. */
	static List<String> coachCities() {
		List<String> cities = new ArrayList<>();
		for (Map<String, Object> st : list("coach_stations"))
			if (!cities.contains(s(st.get("city"))))
				cities.add(s(st.get("city")));
		for (Map<String, Object> line : list("coach_lines"))
			if (!cities.contains(s(line.get("to"))))
				cities.add(s(line.get("to")));
		return cities;
	}

	/** The city of the id parameter, else of the name parameter (with or without 市), else "". */
	static String coachCity(Req r, String idKey, String nameKey) {
		List<String> cities = coachCities();
		int id = r.i(idKey, 0);
		if (id > 0 && id <= cities.size())
			return cities.get(id - 1);
		return r.p(nameKey).replaceFirst("市$", "");
	}

	static String jsRows(List<List<String>> rows) {
		return rows.stream().map(row -> row.stream().map(v -> "\"" + URLEncoder.encode(v, StandardCharsets.UTF_8) + "\"")
				.collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(",", "[", "]"));
	}

	static Raw html(String body) {
		return new Raw(200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** Page "pageKey" of the rows: the rows of the page and the page count. */
	static <T> List<T> pageOf(List<T> rows, int page, int perpage) {
		int from = Math.min(rows.size(), (page - 1) * perpage);
		return rows.subList(from, Math.min(rows.size(), from + perpage));
	}

	/** Departures from the stations of stCity to endCity: shikeList rows [station, target, time, price, id]. */
	static Object timeTable(Req r) {
		String from = coachCity(r, "stCityId", "stCity"), to = coachCity(r, "endCityId", "endCity");
		List<List<String>> rows = new ArrayList<>();
		for (Map<String, Object> line : list("coach_lines")) {
			Map<String, Object> st = find("coach_stations", "id", line.get("station"));
			if (st != null && s(st.get("city")).equals(from) && s(line.get("to")).equals(to))
				rows.add(listOf(s(st.get("name")), s(line.get("target")), s(line.get("time")), s(line.get("price")) + "元",
						s(line.get("id"))));
		}
		rows.sort((a, b) -> a.get(2).compareTo(b.get(2)));
		int page = Math.max(1, r.i("currentPage", 1)), max = Math.max(1, (rows.size() + COACH_PERPAGE - 1) / COACH_PERPAGE);
		List<String> cities = coachCities();
		return html("<p>共搜索到" + rows.size() + "个结果</p>"
				+ "<form><input type=\"hidden\" name=\"stCityId\" value=\"" + (cities.indexOf(from) + 1) + "\" />"
				+ "<input type=\"hidden\" name=\"endCityId\" value=\"" + (cities.indexOf(to) + 1) + "\" /></form>"
				+ "<script type=\"text/javascript\">var shikeList = " + jsRows(pageOf(rows, page, COACH_PERPAGE)) + ";</script>"
				+ "<div>[上一页] &nbsp; " + page + "/" + max + " &nbsp; [下一页]</div>");
	}

	/** The coach stations of the city stationName: chezhanList rows [id, name, address, contact, bus]. */
	static Object stations(Req r) {
		String city = r.p("stationName").replaceFirst("市$", "");
		List<List<String>> rows = list("coach_stations").stream().filter(st -> s(st.get("city")).equals(city))
				.map(st -> listOf(s(l(st.get("id"))), s(st.get("name")), s(st.get("address")), s(st.get("contact")),
						s(st.get("bus"))))
				.collect(Collectors.toList());
		int page = Math.max(1, r.i("curPage", 1)), max = Math.max(1, (rows.size() + COACH_PERPAGE - 1) / COACH_PERPAGE);
		return html("<h4>" + city + "共" + rows.size() + "个结果的车站</h4>"
				+ "<script type=\"text/javascript\">var chezhanList = " + jsRows(pageOf(rows, page, COACH_PERPAGE)) + ";</script>"
				+ "<div>[上一页] &nbsp; " + page + "/" + max + " [下一页]</div>");
	}

	/** A station's chezhanDetail [address, phone, name, bus]; an unknown id gives a page without it. */
	static Object stationDetail(Req r) {
		Map<String, Object> st = find("coach_stations", "id", r.i("pkStationId", 0));
		if (st == null)
			return html("<p>无此车站</p>");
		List<List<String>> one = listOf(listOf(s(st.get("address")), s(st.get("contact")), s(st.get("name")), s(st.get("bus"))));
		String rows = jsRows(one);
		return html("<script type=\"text/javascript\">var chezhanDetail = " + rows.substring(1, rows.length() - 1)
				+ ";</script>");
	}

	// ---- trains (apps.virsir.com, apps.trainquery.example, dynamic.12306.cn) ----

	@SuppressWarnings("unchecked")
	static List<List<Object>> stops(Map<String, Object> train) {
		return (List<List<Object>>) train.get("stops");
	}

	/** The index of the stop the station name means: the same name, or that city's station (合肥 means 合肥南 too). */
	static int stopIndex(Map<String, Object> train, String station, int from) {
		List<List<Object>> stops = stops(train);
		for (int k = from; k < stops.size(); k++) {
			String name = s(stops.get(k).get(0));
			if (!station.isEmpty() && (name.equals(station) || name.matches(Pattern.quote(station) + "[东南西北]?站?")))
				return k;
		}
		return -1;
	}

	static int minutes(Object hhmm) {
		String[] t = s(hhmm).split(":");
		return t.length == 2 ? Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]) : -1;
	}

	/** The fare of each seat class between two stops (rate per km times the distance), "--" where the train has none. */
	@SuppressWarnings("unchecked")
	static void prices(Map<String, Object> out, Map<String, Object> train, int a, int b) {
		Map<String, Object> rates = (Map<String, Object>) train.get("rates");
		double km = d(stops(train).get(b).get(3)) - d(stops(train).get(a).get(3));
		for (String[] seat : SEATS)
			out.put(seat[1], rates.containsKey(seat[0]) && b > a ? String.format("%.1f", d(rates.get(seat[0])) * km) : "--");
	}

	/** The trains from one station to a later one: {from, to, items: [{id, start, end, type, from, to, fromTime, toTime, duration, prices}]}. */
	static Map<String, Object> route(String from, String to) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> train : list("trains")) {
			int a = stopIndex(train, from, 0), b = a < 0 ? -1 : stopIndex(train, to, a + 1);
			if (b < 0)
				continue;
			List<List<Object>> stops = stops(train);
			int dep = minutes(stops.get(a).get(2)), arr = minutes(stops.get(b).get(1));
			Map<String, Object> item = map("id", train.get("code"), "start", stops.get(0).get(0), "end",
					stops.get(stops.size() - 1).get(0), "type", train.get("type"), "from", stops.get(a).get(0), "to",
					stops.get(b).get(0), "fromTime", stops.get(a).get(2), "toTime", stops.get(b).get(1), "duration",
					String.format("%.1f", ((arr - dep + 24 * 60) % (24 * 60)) / 60.0));
			prices(item, train, a, b);
			items.add(item);
		}
		items.sort((x, y) -> s(x.get("fromTime")).compareTo(s(y.get("fromTime"))));
		return map("from", from, "to", to, "items", items);
	}

	/** By train number (id): {resultCode, stations: [{order, name, comeTime, leaveTime, prices from the origin}]}; else a route (from, to). */
	static Object timetable(Req r) {
		if (!r.has("id"))
			return route(r.p("from"), r.p("to"));
		Map<String, Object> train = find("trains", "code", r.p("id").toUpperCase());
		if (train == null)
			return map("resultCode", 0, "message", "无此车次");
		List<Map<String, Object>> stations = new ArrayList<>();
		List<List<Object>> stops = stops(train);
		for (int k = 0; k < stops.size(); k++) {
			Map<String, Object> st = map("order", k + 1, "name", stops.get(k).get(0), "comeTime",
					s(stops.get(k).get(1)).isEmpty() ? "--" : stops.get(k).get(1), "leaveTime",
					s(stops.get(k).get(2)).isEmpty() ? "--" : stops.get(k).get(2));
			prices(st, train, 0, k);
			stations.add(st);
		}
		return map("resultCode", 1, "code", train.get("code"), "stations", stations);
	}

	/** With a transfer: the two legs [from → middle, middle → to]. */
	static Object middle(Req r) {
		return listOf(route(r.p("from"), r.p("middle")), route(r.p("middle"), r.p("to")));
	}

	/** The trains that stop at a station: {resultCode, items: [{id, from, to}]}. */
	static Object trainsThrough(Req r) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> train : list("trains")) {
			if (stopIndex(train, r.p("station"), 0) >= 0) {
				List<List<Object>> stops = stops(train);
				items.add(map("id", train.get("code"), "from", stops.get(0).get(0), "to", stops.get(stops.size() - 1).get(0)));
			}
		}
		return map("resultCode", 1, "station", r.p("station"), "items", items);
	}

	/**
	 * Remaining tickets between two stations (12306 telecodes, each meaning its city's other stations too, as in a
	 * route): {datas: rows of HTML cells, the rows parted by a literal "\n"}; each seat count is what the train has,
	 * "无" when sold out, "--" for a class it lacks. A date before today or more than 21 days on has no tickets on sale.
	 */
	@SuppressWarnings("unchecked")
	static Object remainingTickets(Req r) {
		Map<String, Object> fromSt = find("train_stations", "code", r.p("orderRequest.from_station_telecode"));
		Map<String, Object> toSt = find("train_stations", "code", r.p("orderRequest.to_station_telecode"));
		long days = Math.round((secs(r.p("orderRequest.train_date")) - secs(today())) / 86400.0);
		List<String> rows = new ArrayList<>();
		if (fromSt != null && toSt != null && days >= 0 && days <= 21) {
			for (Map<String, Object> train : list("trains")) {
				List<List<Object>> stops = stops(train);
				int a = stopIndex(train, s(fromSt.get("name")), 0), b = a < 0 ? -1 : stopIndex(train, s(toSt.get("name")), a + 1);
				if (b < 0)
					continue;
				Map<String, Object> seats = (Map<String, Object>) train.get("seats");
				int dep = minutes(stops.get(a).get(2)), span = (minutes(stops.get(b).get(1)) - dep + 24 * 60) % (24 * 60);
				StringBuilder row = new StringBuilder().append(rows.size() + 1).append("&nbsp;<span id=\"id_")
						.append(train.get("code")).append("\">").append(train.get("code")).append("</span>&nbsp;")
						.append(stops.get(a).get(0)).append("&nbsp;").append(stops.get(a).get(2)).append("&nbsp;")
						.append(stops.get(b).get(0)).append("&nbsp;").append(stops.get(b).get(1)).append("&nbsp;")
						.append(String.format("%02d:%02d", span / 60, span % 60));
				for (String[] col : TICKETS) {
					Object n = seats.get(col[1]);
					row.append("&nbsp;<font>").append(n == null ? "--" : l(n) > 0 ? s(l(n)) : "无").append("</font>");
				}
				rows.add(row.toString());
			}
		}
		return map("datas", String.join("\\n", rows));
	}

	// ---- traffic violations: captcha image of www.hfjjzd.gov.cn, query through the app's API ----

	/** A PNG with four digits, the session cookie naming them. */
	static Object captcha(Req r) throws Exception {
		String code = String.format("%04d", new Random().nextInt(10000));
		String session = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
		CAPTCHAS.put(session, code);
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEE, 0xEE, 0xEE));
		g.fillRect(0, 0, 80, 30);
		g.setColor(new Color(0x1E, 0x40, 0x90));
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		g.drawString(code, 14, 22);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Raw(200, "image/png", out.toByteArray()).header("Set-Cookie", SESSION + "=" + session + "; path=/; HttpOnly");
	}

	/**
	 * code1 plate, code2 the frame number's last digits, type the vehicle type code, cookie the captcha's
	 * Set-Cookie, vcode the typed captcha (each captcha answers once), city the 归属地 ("皖: 安徽") the plate must
	 * match. The answer: the vehicle's violations as label → text.
	 */
	@SuppressWarnings("unchecked")
	static Object weizhang(Req r) {
		Matcher m = Pattern.compile(SESSION + "=([^;\\s]+)").matcher(r.p("cookie"));
		String code = m.find() ? CAPTCHAS.remove(m.group(1)) : null;
		if (code == null || !code.equalsIgnoreCase(r.p("vcode").trim()))
			return fail(1, "验证码错误");
		String plate = r.p("code1").toUpperCase(), city = r.p("city");
		if (!city.isEmpty() && !plate.startsWith(city.split(":")[0].trim()))
			return fail(2, "车牌号与归属地不符");
		Map<String, Object> car = null;
		for (Map<String, Object> v : list("violations"))
			if (s(v.get("plate")).equals(plate) && s(v.get("type")).equals(r.p("type")) && !r.p("code2").isEmpty()
					&& s(v.get("frame")).endsWith(r.p("code2")))
				car = v;
		if (car == null)
			return fail(3, "车辆信息不符，请核对车牌号与车架号");
		List<Map<String, Object>> records = new ArrayList<>((List<Map<String, Object>>) car.get("records"));
		Collections.sort(records, (a, b) -> s(b.get("time")).compareTo(s(a.get("time"))));
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("违章次数", String.valueOf(records.size()));
		long fines = 0, points = 0;
		for (int k = 0; k < records.size(); k++) {
			Map<String, Object> v = records.get(k);
			out.put((k + 1) + ". " + v.get("time"), v.get("place") + " " + v.get("act") + "，罚款" + l(v.get("fine")) + "元，记"
					+ l(v.get("points")) + "分，" + (b(v.get("handled")) ? "已处理" : "未处理"));
			if (!b(v.get("handled"))) {
				fines += l(v.get("fine"));
				points += l(v.get("points"));
			}
		}
		out.put("未处理", "罚款" + fines + "元，记" + points + "分");
		return ok(out);
	}

	// ---- the map's bus stops (the map search stand-in's POI search) and transit plans (client.map.baidu.com) ----

	/** The bus stops that the key names ("公交:" + name) within radius metres of lat, lng (E6): [{name, uid, type 1, lat, lng (E6)}]. */
	static Object busStops(Req r) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> st : list("bus_stops"))
			if (r.p("key").replaceFirst("^公交:", "").equals(st.get("name"))
					&& distance(r.i("lat", 0) / 1e6, r.i("lng", 0) / 1e6, d(st.get("lat")), d(st.get("lng"))) <= r.i("radius", 0))
				out.add(map("name", st.get("name"), "uid", st.get("uid"), "type", 1, "lat", Math.round(d(st.get("lat")) * 1e6),
						"lng", Math.round(d(st.get("lng")) * 1e6)));
		return out;
	}

	/**
	 * Plans between the stops of the uids in sn and en (JSON {type, uid}, URL-encoded once more), one for each line that
	 * passes both, riding it from one to the other: {content: {routes: [{legs: [{distance, duration, steps: [[{type 3,
	 * vehicle {name}, instructions, start_location, end_location (Mercator "x,y")}]]}]}]}}, at 300 metres a minute.
	 */
	@SuppressWarnings("unchecked")
	static Object busRoutes(Req r) {
		Object from = GSON.fromJson(decode(r.p("sn")), Map.class).get("uid"), to = GSON.fromJson(decode(r.p("en")), Map.class).get("uid");
		List<Map<String, Object>> routes = new ArrayList<>();
		for (Map<String, Object> line : list("bus_lines")) {
			List<Object> uids = (List<Object>) line.get("stops");
			int a = uids.indexOf(from), b = uids.indexOf(to), step = Integer.signum(b - a);
			if (a < 0 || b < 0 || step == 0)
				continue;
			List<Map<String, Object>> ride = new ArrayList<>();
			for (int k = a; k != b + step; k += step)
				ride.add(find("bus_stops", "uid", uids.get(k)));
			double metres = 0;
			for (int k = 1; k < ride.size(); k++)
				metres += distance(d(ride.get(k - 1).get("lat")), d(ride.get(k - 1).get("lng")), d(ride.get(k).get("lat")),
						d(ride.get(k).get("lng")));
			String between = ride.subList(1, ride.size() - 1).stream().map(st -> s(st.get("name"))).collect(Collectors.joining("、"));
			Map<String, Object> first = ride.get(0), last = ride.get(ride.size() - 1);
			Map<String, Object> ridden = map("type", 3, "vehicle", map("name", line.get("name")), "instructions", "乘坐<b>"
					+ line.get("name") + "</b>" + (between.isEmpty() ? "" : "，经过" + between) + "，到达<b>" + last.get("name") + "</b>",
					"start_location", mercator(first), "end_location", mercator(last));
			routes.add(map("legs", listOf(map("distance", Math.round(metres), "duration", Math.round(metres / 5), "steps",
					listOf(listOf(ridden))))));
		}
		return map("content", map("routes", routes));
	}

	/** A stop's point in spherical Mercator metres, "x,y". */
	static String mercator(Map<String, Object> st) {
		return Math.toRadians(d(st.get("lng"))) * 6378137 + "," + Math.log(Math.tan(Math.PI / 4 + Math.toRadians(d(st.get("lat"))) / 2)) * 6378137;
	}
}
