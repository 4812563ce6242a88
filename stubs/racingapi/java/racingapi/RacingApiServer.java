/*
 * Stand-in for the racing API, its advertisement service and its image host, which can't be had
 * here. It serves the app's R.string.racingapi_url, racingadvertisement_url and racingapi_image_url
 * on 127.0.0.1:18080, computing every answer from the request and the small data file
 * racingapi/data.json beside it. Failures answer {"Success":false,"ErrorMessages":[...]} as the
 * app expects. Images are plain solid pictures it makes.
 */
package racingapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each request runs on one of four pool threads, and handle routes it by path. /images/ gives a
 * generated PNG, /api/ names an endpoint, and /advertisement lists image URLs. An ApiError or any
 * other RuntimeException becomes a failure answer, still sent with HTTP status 200. Query values
 * are URL-decoded into a map, and integer() raises ApiError for a missing or non-numeric value.
 * Race and meeting times are offsets from startMillis, which is set only when data.json is first
 * read, so they stay the same across stop and start. Blackbook registrations live in a static map
 * guarded by the class lock, which registration also takes.
 */
public class RacingApiServer {
	/** The port the app's URL strings name. */
	public static final int PORT = 18080;

	private static HttpServer server;
	/** Race times are counted from here: the minute the server started. */
	private static long startMillis;
	private static JsonObject data;
	/** blackbook registrations: APID to notification time and horse ids. */
	private static final Map<String, Map<String, Object>> registrations = new HashMap<String, Map<String, Object>>();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		if (data == null) {
			data = JsonParser.parseReader(new InputStreamReader(
					RacingApiServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
			startMillis = System.currentTimeMillis() / 60000 * 60000;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", RacingApiServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The time race times are counted from, in milliseconds. */
	public static long startMillis() {
		return startMillis;
	}

	public static synchronized Map<String, Object> registration(String apid) {
		return registrations.get(apid);
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("racing API stand-in on http://127.0.0.1:" + PORT + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/images/")) {
				send(exchange, "image/png", image(path.substring("/images/".length())));
			} else if (path.startsWith("/api/")) {
				send(exchange, "application/json", json(api(path.substring("/api/".length()), query)));
			} else if (path.equals("/advertisement")) {
				send(exchange, "application/json", json(advertisement(query, exchange)));
			} else {
				send(exchange, "text/plain", "FastForm racing API stand-in".getBytes(StandardCharsets.UTF_8));
			}
		} catch (ApiError e) {
			send(exchange, "application/json", json(failure(e.getMessage())));
		} catch (RuntimeException e) {
			send(exchange, "application/json", json(failure("Bad request: " + e)));
		}
	}

	static class ApiError extends RuntimeException {
		ApiError(String message) {
			super(message);
		}
	}

	private static Map<String, Object> api(String endpoint, Map<String, String> q) {
		JsonObject locale = locale(q);
		int language = integer(q, "Language");
		if (language != 0 && language != 1)
			throw new ApiError("Unknown language " + language);
		switch (endpoint) {
		case "calendar":
			return calendar(locale, language);
		case "racedetail":
			return raceDetail(locale, language, integer(q, "RaceId"));
		case "racefastform":
			return raceFastForm(locale, language, integer(q, "RaceId"));
		case "raceprediction":
			return racePrediction(locale, language, integer(q, "RaceId"));
		case "blackbook":
			return blackbook(q);
		default:
			throw new ApiError("Unknown request " + endpoint);
		}
	}

	private static JsonObject locale(Map<String, String> q) {
		String locale = String.valueOf(integer(q, "Locale"));
		JsonObject l = data.getAsJsonObject("locales").getAsJsonObject(locale);
		if (l == null)
			throw new ApiError("No racing data for locale " + locale);
		return l;
	}

	private static int integer(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null)
			throw new ApiError("Missing " + name);
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new ApiError("Bad " + name + ": " + v);
		}
	}

	private static Map<String, Object> success() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Success", true);
		return m;
	}

	private static Map<String, Object> failure(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Success", false);
		m.put("ErrorMessages", new String[] { message });
		return m;
	}

	private static Map<String, Object> calendar(JsonObject locale, int language) {
		Map<String, Object> m = success();
		m.put("LinkText", text(locale.get("linkText"), language));
		m.put("LinkUrl", "http://127.0.0.1:" + PORT + "/");
		List<Object> meetings = new ArrayList<Object>();
		for (JsonElement e : locale.getAsJsonArray("meetings")) {
			JsonObject meeting = e.getAsJsonObject();
			Map<String, Object> mt = new LinkedHashMap<String, Object>();
			mt.put("MeetingId", meeting.get("id").getAsInt());
			mt.put("Location", text(meeting.get("location"), language));
			mt.put("Country", meeting.get("country").getAsString());
			mt.put("MeetingDate", jsonDate(meetingDay(meeting)));
			List<Object> races = new ArrayList<Object>();
			for (JsonElement r : meeting.getAsJsonArray("races")) {
				races.add(race(new LinkedHashMap<String, Object>(), meeting, r.getAsJsonObject(), language));
			}
			mt.put("Races", races);
			meetings.add(mt);
		}
		m.put("Meetings", meetings);
		return m;
	}

	private static long meetingDay(JsonObject meeting) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startMillis);
		c.add(Calendar.DAY_OF_MONTH, meeting.get("day").getAsInt());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long raceTime(JsonObject meeting, JsonObject race) {
		return startMillis + (meeting.get("day").getAsLong() * 24 * 60 + race.get("minutes").getAsLong()) * 60000;
	}

	/** The race fields the calendar and every race answer share. */
	private static Map<String, Object> race(Map<String, Object> m, JsonObject meeting, JsonObject race, int language) {
		long time = raceTime(meeting, race);
		m.put("RaceId", race.get("id").getAsInt());
		m.put("UtcRaceTime", jsonDate(time));
		m.put("DisplayTime", new SimpleDateFormat("HH:mm").format(time));
		m.put("Distance", race.get("distance").getAsInt());
		m.put("Description", text(race.get("description"), language));
		m.put("RaceName", text(race.get("name"), language));
		m.put("Course", text(race.get("course"), language));
		m.put("RaceNumber", race.get("number").getAsInt());
		return m;
	}

	private static JsonObject[] findRace(JsonObject locale, int raceId) {
		for (JsonElement e : locale.getAsJsonArray("meetings")) {
			for (JsonElement r : e.getAsJsonObject().getAsJsonArray("races")) {
				if (r.getAsJsonObject().get("id").getAsInt() == raceId)
					return new JsonObject[] { e.getAsJsonObject(), r.getAsJsonObject() };
			}
		}
		throw new ApiError("Race " + raceId + " not found");
	}

	private static JsonObject horse(int id) {
		for (JsonElement h : data.getAsJsonArray("horses")) {
			if (h.getAsJsonObject().get("id").getAsInt() == id)
				return h.getAsJsonObject();
		}
		throw new ApiError("Horse " + id + " not found");
	}

	/** A race's runners: number by place in the race's list, barrier draw in reverse of that. */
	private static List<JsonObject> runners(JsonObject race) {
		List<JsonObject> runners = new ArrayList<JsonObject>();
		JsonArray ids = race.getAsJsonArray("horses");
		for (int i = 0; i < ids.size(); i++) {
			JsonObject runner = horse(ids.get(i).getAsInt()).deepCopy();
			runner.addProperty("number", i + 1);
			runner.addProperty("barrier", ids.size() - i);
			runners.add(runner);
		}
		return runners;
	}

	private static Map<String, Object> raceAnswer(JsonObject locale, int language, int raceId) {
		JsonObject[] mr = findRace(locale, raceId);
		Map<String, Object> m = race(success(), mr[0], mr[1], language);
		m.remove("RaceId");
		return m;
	}

	private static Map<String, Object> raceDetail(JsonObject locale, int language, int raceId) {
		Map<String, Object> m = raceAnswer(locale, language, raceId);
		List<Object> runners = new ArrayList<Object>();
		for (JsonObject h : runners(findRace(locale, raceId)[1])) {
			Map<String, Object> r = runner(h, language);
			r.put("Breed", "TB");
			r.put("HorseId", h.get("id").getAsInt());
			r.put("Age", h.get("age").getAsInt());
			r.put("Sex", h.get("sex").getAsString());
			r.put("TotalForm", h.get("total").getAsString());
			r.put("Last6Form", h.get("last6").getAsString());
			r.put("Gear", h.get("gear").getAsString());
			r.put("JockeyWinPercent", h.get("jockeyWin").getAsString());
			r.put("TrainerWinPercent", h.get("trainerWin").getAsString());
			runners.add(r);
		}
		m.put("Runners", runners);
		return m;
	}

	/** The fields a race detail and a prediction give every runner. */
	private static Map<String, Object> runner(JsonObject h, int language) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("RunnerNumber", h.get("number").getAsInt());
		r.put("HorseName", text(h.get("name"), language));
		r.put("JockeyName", h.get("jockey").getAsString());
		r.put("TrainerName", h.get("trainer").getAsString());
		r.put("BarrierDraw", h.get("barrier").getAsInt());
		r.put("CarryWeight", h.get("weight").getAsFloat());
		r.put("HorseNameE", text(h.get("name"), 0));
		r.put("HorseNameC", text(h.get("name"), 1));
		return r;
	}

	/** The runners, the highest score first. */
	private static List<JsonObject> best(List<JsonObject> runners, ToIntFunction<JsonObject> score) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(runners);
		sorted.sort(Comparator.comparingInt(score).reversed());
		return sorted;
	}

	/** The race's runners in one category, best first. */
	private static List<JsonObject> ranked(List<JsonObject> runners, int category) {
		return best(runners, h -> value(h, category));
	}

	private static int value(JsonObject horse, int category) {
		return horse.getAsJsonArray("fastform").get(category).getAsInt();
	}

	private static Map<String, Object> raceFastForm(JsonObject locale, int language, int raceId) {
		JsonObject race = findRace(locale, raceId)[1];
		Map<String, Object> m = raceAnswer(locale, language, raceId);
		List<JsonObject> runners = runners(race);
		JsonArray names = locale.getAsJsonArray("categories");
		List<Object> categories = new ArrayList<Object>();
		for (int c = 0; c < names.size(); c++) {
			Map<String, Object> category = new LinkedHashMap<String, Object>();
			category.put("CategoryId", c + 1);
			category.put("Description", text(names.get(c), language));
			List<Object> entries = new ArrayList<Object>();
			for (JsonObject h : ranked(runners, c)) {
				Map<String, Object> f = new LinkedHashMap<String, Object>();
				f.put("RunnerNumber", h.get("number").getAsInt());
				f.put("HorseName", text(h.get("name"), language));
				f.put("BarrierDraw", h.get("barrier").getAsInt());
				f.put("FastForm", value(h, c) + "%");
				entries.add(f);
			}
			category.put("Runners", entries);
			categories.add(category);
		}
		m.put("Categories", categories);
		m.put("Surface", race.get("surface").getAsInt());
		return m;
	}

	private static Map<String, Object> racePrediction(JsonObject locale, int language, int raceId) {
		JsonObject race = findRace(locale, raceId)[1];
		Map<String, Object> m = raceAnswer(locale, language, raceId);
		List<JsonObject> runners = runners(race);
		m.put("DryPredictions", predictions(runners, "dry"));
		m.put("WetPredictions", predictions(runners, "wet"));
		JsonArray names = locale.getAsJsonArray("categories");
		Map<Integer, List<JsonObject>> rankings = new HashMap<Integer, List<JsonObject>>();
		for (JsonElement c : locale.getAsJsonArray("predictionCategories"))
			rankings.put(c.getAsInt(), ranked(runners, c.getAsInt()));
		List<Object> list = new ArrayList<Object>();
		for (JsonObject h : runners) {
			Map<String, Object> r = runner(h, language);
			List<Object> ratings = new ArrayList<Object>();
			for (JsonElement c : locale.getAsJsonArray("predictionCategories")) {
				int category = c.getAsInt();
				Map<String, Object> rating = new LinkedHashMap<String, Object>();
				rating.put("Rank", rankings.get(category).indexOf(h));
				rating.put("CategoryId", category + 1);
				rating.put("Description", text(names.get(category), language));
				rating.put("FastForm", value(h, category) + "%");
				ratings.add(rating);
			}
			r.put("RunnerRatings", ratings);
			list.add(r);
		}
		m.put("Runners", list);
		m.put("Surface", race.get("surface").getAsInt());
		m.put("ReverseAnimation", race.get("reverse").getAsBoolean());
		return m;
	}

	/** Runner numbers with their ratings for one going, best first. */
	private static List<Object> predictions(List<JsonObject> runners, String going) {
		List<Object> list = new ArrayList<Object>();
		for (JsonObject h : best(runners, h -> h.get(going).getAsInt())) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("RunnerNumber", h.get("number").getAsInt());
			p.put("Rating", h.get(going).getAsInt() + "%");
			list.add(p);
		}
		return list;
	}

	private static Map<String, Object> blackbook(Map<String, String> q) {
		String apid = q.get("AndroidAPID");
		if (apid == null || apid.isEmpty() || apid.equals("null"))
			throw new ApiError("Device is not registered for push notifications");
		int time = integer(q, "NotificationTime");
		if (time <= 0)
			throw new ApiError("Bad NotificationTime: " + time);
		synchronized (RacingApiServer.class) {
			Map<String, Object> reg = registrations.get(apid);
			if (reg == null) {
				reg = new LinkedHashMap<String, Object>();
				reg.put("horses", new ArrayList<String>());
				registrations.put(apid, reg);
			}
			reg.put("NotificationTime", time);
			@SuppressWarnings("unchecked")
			List<String> horses = (List<String>) reg.get("horses");
			if (q.get("UnregisterHorseIds") != null)
				horses.removeAll(List.of(q.get("UnregisterHorseIds").split(",")));
			if (q.get("RegisterHorseIds") != null)
				for (String id : q.get("RegisterHorseIds").split(","))
					if (!horses.contains(id))
						horses.add(id);
		}
		return success();
	}

	private static Map<String, Object> advertisement(Map<String, String> q, HttpExchange exchange) {
		JsonObject locale = locale(q);
		int width = integer(q, "Width");
		int height = integer(q, "Height");
		if (width <= 0 || height <= 0)
			throw new ApiError("Bad screen size " + width + "x" + height);
		Map<String, Object> m = success();
		m.put("AdInterval", locale.get("adInterval").getAsInt());
		List<String> urls = new ArrayList<String>();
		for (JsonElement name : locale.getAsJsonArray("adImages")) {
			urls.add("http://127.0.0.1:" + PORT + "/images/" + name.getAsString() + "_" + width + "x" + height + ".png");
		}
		m.put("AdUrls", urls);
		return m;
	}

	private static final Pattern SIZE = Pattern.compile(".*_(\\d{1,4})x(\\d{1,4})\\.\\w+");

	/** A solid picture: its colour from the name, its size from a "_WxH" suffix or its kind. */
	private static byte[] image(String name) throws IOException {
		int w = 320, h = 120;
		Matcher m = SIZE.matcher(name);
		if (m.matches()) {
			w = Integer.parseInt(m.group(1));
			h = Integer.parseInt(m.group(2));
		} else if (name.contains("_City")) {
			w = 640;
			h = 200;
		} else if (name.contains("_Ad")) {
			w = 300;
			h = 100;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String text(JsonElement names, int language) {
		return names.getAsJsonArray().get(language).getAsString();
	}

	/** The API's date form, "/Date(ms+hhmm)/", with the offset of this machine's zone. */
	private static String jsonDate(long millis) {
		int offset = TimeZone.getDefault().getOffset(millis) / 60000;
		return String.format("/Date(%d%s%02d%02d)/", millis, offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static byte[] json(Map<String, Object> answer) {
		return new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
