/*
 * Answers HTTP requests by mapping paths under /api/ and /portal/ onto endpoint lambdas held in
 * two maps, which the constructor fills after it loads the data file's users into the users map.
 * serve picks the first pair of adjacent path segments that names an endpoint and builds a Request
 * from the segments after it, the prefix before it, and the JSON body merged with the query
 * parameters. It runs the endpoint while holding the server's lock, so endpoints share the users,
 * favourites and area state without locking of their own. A Refused with status 200 becomes an
 * error JSON body; other Refused statuses and unexpected exceptions (as 500) become Reply objects,
 * and send closes each connection after writing.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the show's API server and its sessions portal, which cannot be had here: a small
 * working server on 127.0.0.1 that answers the endpoints the app calls, in the shapes its callers
 * read. API endpoints are POSTs of a JSON body to .../api/area/verb; portal endpoints are gets and
 * posts to .../portal/area/verb. The show data comes from a plain data file (system property
 * "showapi.data", default stubs/server/show-data.json); users, favourites and the like live in
 * memory. Refusals are answered as the app expects them: status 200 with "error": true and a
 * "message". Tests start it with ShowApiServer.start(8089) and end it with stop().
 */
public class ShowApiServer {

	/** One endpoint: computes the answer (a JSONObject, or a Reply) from the request. */
	interface Endpoint {
		Object answer(Request r) throws Exception;
	}

	static class Request {
		JSONObject body;
		List<String> args;
		String base; // "http://host:port/" followed by the path up to the endpoint name
	}

	static class Reply {
		final int status;
		final String type;
		final byte[] bytes;

		Reply(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	/** A refusal the app shows: answered as {"error": true, "message": ...}, or with a status. */
	static class Refused extends RuntimeException {
		final int status;

		Refused(String message) {
			this(200, message);
		}

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static class User {
		String email, password, firstName;
		List<Integer> visitorTypes = new ArrayList<Integer>();
		Map<String, String> customFields = new LinkedHashMap<String, String>();
		/** Favourite ids per kind: "sessions", "speakers" (later "deals", "exhibitors", ...). */
		Map<String, Set<Integer>> favourites = new HashMap<String, Set<Integer>>();

		Set<Integer> favourites(String kind) {
			Set<Integer> set = favourites.get(kind);
			if (set == null) {
				set = new LinkedHashSet<Integer>();
				favourites.put(kind, set);
			}
			return set;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	final JSONObject data;
	final JSONObject event;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Endpoint> api = new HashMap<String, Endpoint>();
	final Map<String, Endpoint> portal = new HashMap<String, Endpoint>();
	/** The shop's state; tests set its card switch (cardsPaid). */
	public final ShopEndpoints shop;

	public static ShowApiServer start(int port) throws IOException, JSONException {
		String path = System.getProperty("showapi.data", "stubs/server/show-data.json");
		ShowApiServer server = new ShowApiServer(port, new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException, JSONException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Show API stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8089") + "/api/ and /portal/");
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
	}

	ShowApiServer(int port, String json) throws IOException, JSONException {
		data = new JSONObject(json);
		event = data.getJSONObject("event");
		for (JSONObject u : list(data, "users")) {
			User user = addUser(u.getString("email"), u.getString("password"), u.getString("firstName"));
			user.visitorTypes = ints(u.getJSONArray("visitor_types"));
			JSONObject favs = u.optJSONObject("favourites");
			for (String kind : favs == null ? new ArrayList<String>() : names(favs)) {
				user.favourites(kind).addAll(ints(favs.getJSONArray(kind)));
			}
		}
		addStartEndpoints();
		addAccountEndpoints();
		// Each area's endpoints and state, in the files beside this one.
		new MainEndpoints(this);
		new DealEndpoints(this);
		new ExhibitorEndpoints(this);
		shop = new ShopEndpoints(this);
		new AgendaEndpoints(this);
		SettingsEndpoints settings = new SettingsEndpoints(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(pool);
		http.createContext("/twitter/", settings::twitter);
		http.createContext("/api/", ex -> serve(ex, api));
		http.createContext("/portal/", ex -> serve(ex, portal));
		http.createContext("/", ex -> serve(ex, new HashMap<String, Endpoint>()));
	}

	// ---------------------------------------------------------------- start (WelcomeActivity)

	void addStartEndpoints() {
		api.put("deals/get_categories", r -> {
			show(r);
			List<JSONObject> deals = list(data, "deals");
			if (r.body.has("dealListID")) {
				List<Integer> ids = ints(byId(list(data, "deal_lists"), r.body.getInt("dealListID"), "deal list", 200).getJSONArray("deals"));
				deals.removeIf(d -> !ids.contains(d.optInt("id")));
			}
			return ok().put("categories", usedCategories(data.getJSONArray("deal_categories"), deals));
		});
		api.put("exhibitors/get_categories", r -> {
			show(r);
			return ok().put("categories", usedCategories(data.getJSONArray("exhibitor_categories"), list(data, "exhibitors")));
		});
		api.put("exhibitors/get_list", r -> {
			show(r);
			User user = user(r.body.optJSONObject("user"));
			List<String> filters = strings(r.body.optJSONArray("filters"));
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject e : list(data, "exhibitors")) {
				if (filters.isEmpty() || !disjoint(filters, strings(e.getJSONArray("categories")))) {
					found.add(e);
				}
			}
			found.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
			JSONArray exhibitors = new JSONArray();
			for (JSONObject e : page(found, r.body)) {
				exhibitors.put(copy(e).put("isFavorite", flag(user, "exhibitors", e.getInt("id")))
						.put("isSubscribedToNewsletter", flag(user, "subscriptions", e.getInt("id")))
						.put("map_ids", e.has("map_id") ? String.valueOf(e.getInt("map_id")) : ""));
			}
			return ok().put("exhibitors", exhibitors);
		});
		api.put("show/get_show_controls", r -> ok().put("showcontrol", show(r).getJSONArray("show_controls")));
		api.put("events/get_summary", r -> {
			show(r);
			return ok().put("events", copy(event).put("mobile_ticket_url", r.base + "events/tickets/" + event.getInt("id")));
		});
		api.put("events/get_map_last_modified", r -> {
			show(r);
			return ok().put("modified", event.getString("map_last_modified"));
		});
		api.put("events/get_map", r -> {
			showFromArg(r);
			return png(event.getString("map_colour"));
		});
		portal.put("show/get", r -> {
			JSONObject show = copy(showFromArg(r).getJSONObject("portal_show"));
			for (JSONObject map : list(show, "maps")) {
				map.put("url", r.base + "map/image/" + map.getInt("uid"));
			}
			for (JSONObject location : list(show, "locations")) {
				for (JSONObject plan : list(location, "floorplans")) {
					plan.put("map_image_path", r.base + "map/image/" + plan.getInt("id")).put("map_image_id", String.valueOf(plan.getInt("id")));
				}
			}
			return show;
		});
		portal.put("map/image", r -> png(byId(list(data.getJSONObject("portal_show"), "maps"), arg(r, 0), "map", 404).getString("colour")));
		portal.put("show/GetShowFavoriteItems", r -> {
			show(r);
			User user = requireUser(r.body.optJSONObject("user"));
			return ok().put("session", idObjects(user.favourites("sessions"))).put("speakers", idObjects(user.favourites("speakers")));
		});
	}

	// ---------------------------------------------------------------- account

	void addAccountEndpoints() {
		api.put("users/authenticate", r -> {
			show(r);
			requireUser(r.body);
			return ok();
		});
		api.put("user/get_visitor_type", r -> {
			show(r);
			User user = requireUser(r.body.optJSONObject("user"));
			JSONArray types = new JSONArray();
			for (int id : user.visitorTypes) {
				types.put(byId(list(data, "visitor_types"), id, "visitor type", 200));
			}
			return ok().put("visitor_types", types);
		});
		api.put("show/get_custom_fields", r -> {
			show(r);
			return ok().put("customfields", fields(r.body.optString("feature", "registration")));
		});
		api.put("users/register", r -> {
			show(r);
			String email = r.body.optString("email").trim(), password = r.body.optString("password"), name = r.body.optString("firstName").trim();
			if (email.isEmpty() || password.isEmpty() || name.isEmpty()) {
				throw new Refused("You need to complete all details in order to register");
			}
			if (users.containsKey(email.toLowerCase())) {
				throw new Refused("An account with this email address already exists");
			}
			User user = addUser(email, password, name);
			for (JSONObject type : list(data, "visitor_types")) {
				user.visitorTypes.add(type.getInt("id"));
			}
			return ok();
		});
		api.put("show/save_custom_fields", r -> {
			show(r);
			User user = requireUser(r.body.optJSONObject("user"));
			Map<String, String> values = new LinkedHashMap<String, String>(user.customFields);
			for (JSONObject value : list(r.body, "customFields")) {
				byId(list(data, "custom_fields"), value.getInt("id"), "custom field", 200);
				values.put(String.valueOf(value.getInt("id")), value.optString("value"));
			}
			for (JSONObject field : list(data, "custom_fields")) {
				String value = values.get(String.valueOf(field.getInt("id")));
				if (field.getString("is_required").equals("1") && (value == null || value.isEmpty())) {
					throw new Refused(field.getString("name") + " is required");
				}
			}
			user.customFields = values;
			return ok();
		});
		api.put("users/forgotpassword", r -> {
			show(r);
			User user = users.get(r.body.optString("email").trim().toLowerCase());
			if (user == null) {
				throw new Refused("There is no account with this email address");
			}
			return ok().put("message", "Instructions to reset your password have been sent to " + user.email);
		});
	}

	// ---------------------------------------------------------------- show data helpers

	/** Checks the request's show id (eventKey, show_id) against the data's event. */
	JSONObject show(Request r) throws JSONException {
		Object key = r.body.has("eventKey") ? r.body.get("eventKey") : r.body.opt("show_id");
		if (key == null || !String.valueOf(key).equals(String.valueOf(event.getInt("id")))) {
			throw new Refused("Unknown show: " + key);
		}
		return data;
	}

	/** The show named by the first path argument, e.g. show/get/1; 404 otherwise. */
	JSONObject showFromArg(Request r) throws JSONException {
		if (arg(r, 0) != event.getInt("id")) {
			throw new Refused(404, "Unknown show");
		}
		return data;
	}

	static int arg(Request r, int i) {
		try {
			return Integer.parseInt(r.args.get(i));
		} catch (RuntimeException e) {
			throw new Refused(404, "Missing or bad id in the path");
		}
	}

	JSONArray fields(String feature) throws JSONException {
		JSONArray fields = new JSONArray();
		for (JSONObject field : list(data, "custom_fields")) {
			if (field.getString("feature").equals(feature)) {
				fields.put(field);
			}
		}
		return fields;
	}

	/** The names in order that at least one item carries in its "categories". */
	static JSONArray usedCategories(JSONArray names, List<JSONObject> items) throws JSONException {
		Set<String> used = new LinkedHashSet<String>();
		for (JSONObject item : items) {
			used.addAll(strings(item.getJSONArray("categories")));
		}
		JSONArray out = new JSONArray();
		for (String name : strings(names)) {
			if (used.contains(name)) {
				out.put(name);
			}
		}
		return out;
	}

	/** offset, then amount items, or all of them with get_all or no amount. */
	static List<JSONObject> page(List<JSONObject> items, JSONObject body) throws JSONException {
		int from = Math.min(Math.max(body.optInt("offset", 0), 0), items.size());
		int to = body.optBoolean("get_all", false) || !body.has("amount") ? items.size() : Math.min(items.size(), from + body.getInt("amount"));
		return items.subList(from, to);
	}

	static JSONObject byId(List<JSONObject> items, int id, String what, int status) throws JSONException {
		for (JSONObject item : items) {
			if (item.optInt("id", item.optInt("uid", -1)) == id) {
				return item;
			}
		}
		throw new Refused(status, "Unknown " + what + ": " + id);
	}

	// ---------------------------------------------------------------- users

	User addUser(String email, String password, String firstName) {
		User user = new User();
		user.email = email;
		user.password = password;
		user.firstName = firstName;
		users.put(email.toLowerCase(), user);
		return user;
	}

	/**
	 * The user named in a request's user object ("email" or the portal's "username") whose password
	 * matches, or null. The app keeps and sends the password Base64-encoded (util.Utilities
	 * getBase64Hash, undone by getBase64Decode); only users/register sends it plain.
	 */
	User user(JSONObject credentials) {
		if (credentials == null) {
			return null;
		}
		User user = users.get(credentials.optString("email", credentials.optString("username")).trim().toLowerCase());
		String sent;
		try {
			sent = new String(Base64.getMimeDecoder().decode(credentials.optString("password")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		return user != null && user.password.equals(sent) ? user : null;
	}

	User requireUser(JSONObject credentials) {
		User user = user(credentials);
		if (user == null) {
			throw new Refused("Email or password are incorrect");
		}
		return user;
	}

	static int flag(User user, String kind, int id) {
		return user != null && user.favourites(kind).contains(id) ? 1 : 0;
	}

	static JSONArray idObjects(Set<Integer> ids) throws JSONException {
		JSONArray out = new JSONArray();
		for (int id : ids) {
			out.put(new JSONObject().put("id", id));
		}
		return out;
	}

	// ---------------------------------------------------------------- JSON helpers

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("error", false);
	}

	static JSONObject fail(String message) {
		try {
			return new JSONObject().put("error", true).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	/** The objects of an array member; an absent member gives an empty list. */
	static List<JSONObject> list(JSONObject o, String name) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray array = o.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			out.add(array.getJSONObject(i));
		}
		return out;
	}

	static List<String> strings(JSONArray array) throws JSONException {
		List<String> out = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			out.add(array.getString(i));
		}
		return out;
	}

	static List<Integer> ints(JSONArray array) throws JSONException {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; array != null && i < array.length(); i++) {
			out.add(array.getInt(i));
		}
		return out;
	}

	static List<String> names(JSONObject o) {
		List<String> out = new ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
			out.add(it.next());
		}
		return out;
	}

	static boolean disjoint(List<String> a, List<String> b) {
		for (String s : a) {
			if (b.contains(s)) {
				return false;
			}
		}
		return true;
	}

	static byte[] bytes(JSONObject o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A small solid-colour PNG, e.g. for a map. */
	static Reply png(String colour) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(colour).getRGB();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	// ---------------------------------------------------------------- HTTP

	/**
	 * Finds the endpoint in the path: the first two segments that name one, so any prefix (such
	 * as the API version) is passed over; the segments after it are its arguments. The body is the
	 * request's JSON, with the query parameters added.
	 */
	void serve(HttpExchange ex, Map<String, Endpoint> endpoints) throws IOException {
		Object answer;
		try {
			List<String> segments = new ArrayList<String>(Arrays.asList(ex.getRequestURI().getPath().split("/")));
			segments.removeIf(String::isEmpty);
			int i = 0;
			while (i + 1 < segments.size() && !endpoints.containsKey(segments.get(i) + "/" + segments.get(i + 1))) {
				i++;
			}
			if (i + 1 >= segments.size()) {
				throw new Refused(404, "Unknown endpoint: " + ex.getRequestURI().getPath());
			}
			Request r = new Request();
			r.args = segments.subList(i + 2, segments.size());
			r.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + String.join("/", segments.subList(0, i)) + (i > 0 ? "/" : "");
			r.body = body(ex);
			synchronized (this) {
				answer = endpoints.get(segments.get(i) + "/" + segments.get(i + 1)).answer(r);
			}
		} catch (Refused e) {
			answer = e.status == 200 ? fail(e.getMessage()) : new Reply(e.status, "application/json", bytes(fail(e.getMessage())));
		} catch (Exception e) {
			e.printStackTrace();
			answer = new Reply(500, "application/json", bytes(fail(String.valueOf(e))));
		}
		send(ex, answer instanceof Reply ? (Reply) answer : new Reply(200, "application/json", bytes((JSONObject) answer)));
	}

	static JSONObject body(HttpExchange ex) throws IOException, JSONException {
		// The app's StringEntity bodies are ISO-8859-1 under a bare "application/json": read
		// UTF-8 where the bytes are valid UTF-8, else ISO-8859-1.
		byte[] raw = ex.getRequestBody().readAllBytes();
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString().trim();
		} catch (CharacterCodingException e) {
			text = new String(raw, StandardCharsets.ISO_8859_1).trim();
		}
		JSONObject body;
		try {
			body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
		} catch (JSONException e) {
			throw new Refused(400, "The body is not a JSON object");
		}
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			body.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return body;
	}

	/** Each connection ends with its answer, so no client keeps one to a stopped server between tests. */
	static void send(HttpExchange ex, Reply reply) throws IOException {
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(reply.status, reply.bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.bytes);
		}
	}
}
