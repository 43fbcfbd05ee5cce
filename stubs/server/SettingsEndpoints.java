package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API stand-in's endpoints for settings and subscriptions, the link shortener the share dialog
 * calls (.../api/shorturl/create?url=...), and a stand-in for the Twitter API that twitter4j calls
 * (under /twitter/, see src/main/resources/twitter4j.properties): OAuth 1.0a request token, the
 * sign-in page (it signs in the data's "twitter_account" at once and sends the browser on to the
 * app's callback with a verifier), access token, then the REST calls, made with that access
 * token. Signatures go unchecked; Twitter errors are answered as {"errors": [{code, message}]}.
 */
class SettingsEndpoints {

	private final ShowApiServer server;
	private final List<String> links = new ArrayList<String>();
	private final Map<String, String> callbacks = new HashMap<String, String>(); // request token -> callback
	private final Map<String, String> verifiers = new HashMap<String, String>(); // request token -> verifier
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>(); // access token -> account
	private final List<String> statuses = new ArrayList<String>();
	private int tokens;

	SettingsEndpoints(ShowApiServer server) {
		this.server = server;
		server.api.put("exhibitor/subscribe", r -> subscribe(r, true));
		server.api.put("exhibitor/unsubscribe", r -> subscribe(r, false));
		server.api.put("shorturl/create", r -> {
			links.add(r.body.getString("url"));
			return new ShowApiServer.Reply(200, "text/plain", (r.base + "shorturl/go/" + links.size()).getBytes(StandardCharsets.UTF_8));
		});
		server.api.put("shorturl/go", r -> {
			int n = ShowApiServer.arg(r, 0);
			if (n < 1 || n > links.size()) {
				throw new ShowApiServer.Refused(404, "Unknown link");
			}
			String url = links.get(n - 1);
			return new ShowApiServer.Reply(200, "text/html", ("<meta http-equiv=\"refresh\" content=\"0; url=" + url + "\">").getBytes(StandardCharsets.UTF_8));
		});
	}

	private JSONObject subscribe(ShowApiServer.Request r, boolean on) throws JSONException {
		server.show(r);
		ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
		int id = ShowApiServer.byId(ShowApiServer.list(server.data, "exhibitors"), r.body.getInt("id"), "exhibitor", 200).getInt("id");
		if (on) {
			user.favourites("subscriptions").add(id);
		} else {
			user.favourites("subscriptions").remove(id);
		}
		return ShowApiServer.ok();
	}

	// ---------------------------------------------------------------- Twitter

	void twitter(HttpExchange ex) throws IOException {
		ShowApiServer.Reply reply;
		String path = ex.getRequestURI().getPath().replaceFirst("^/twitter/", "");
		// The request's query and form fields (twitter4j sends oauth_callback and oauth_verifier
		// there) and the OAuth fields of its Authorization header.
		Map<String, String> params = form(ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String header = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
		while (m.find()) {
			params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		synchronized (server) {
			try {
				reply = twitter(path, params);
			} catch (Exception e) {
				e.printStackTrace();
				reply = text(500, String.valueOf(e));
			}
		}
		if (reply.status == 302) {
			ex.getResponseHeaders().set("Location", new String(reply.bytes, StandardCharsets.UTF_8));
		}
		ShowApiServer.send(ex, reply);
	}

	private ShowApiServer.Reply twitter(String path, Map<String, String> params) throws JSONException {
		if (path.equals("oauth/request_token")) {
			String token = "request-" + ++tokens;
			callbacks.put(token, params.getOrDefault("oauth_callback", "oob"));
			return text(200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
		}
		if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
			String token = params.get("oauth_token"), callback = callbacks.get(token);
			if (callback == null) {
				return text(401, "Invalid request token");
			}
			verifiers.put(token, "verifier-" + token);
			return text(302, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifiers.get(token));
		}
		if (path.equals("oauth/access_token")) {
			String token = params.get("oauth_token"), verifier = verifiers.get(token);
			if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
				return text(401, "Invalid request token");
			}
			verifiers.remove(token);
			callbacks.remove(token);
			JSONObject account = server.data.getJSONObject("twitter_account");
			String access = "access-" + ++tokens;
			accounts.put(access, account);
			return text(200, "oauth_token=" + access + "&oauth_token_secret=secret-" + access + "&user_id=" + account.getLong("id")
					+ "&screen_name=" + account.getString("screen_name"));
		}
		JSONObject account = accounts.get(params.get("oauth_token"));
		if (account == null) {
			return error(401, 89, "Invalid or expired token.");
		}
		// created_at here is always the epoch, and statuses_count counts only the statuses posted
		// to this server, unlike Twitter, which gives the account's creation time and all its
		// posts.
		JSONObject user = ShowApiServer.copy(account).put("id_str", String.valueOf(account.getLong("id"))).put("statuses_count", statuses.size())
				.put("created_at", date(new Date(0)));
		if (path.endsWith("account/verify_credentials.json")) {
			return json(user);
		}
		if (path.endsWith("users/show.json")) {
			// Only the signed-in account can be found here, unlike Twitter's users/show, which
			// finds any existing user by id or screen name.
			if (!String.valueOf(account.getLong("id")).equals(params.get("user_id")) && !account.getString("screen_name").equals(params.get("screen_name"))) {
				return error(404, 50, "User not found.");
			}
			return json(user);
		}
		if (path.endsWith("statuses/update.json")) {
			String text = params.getOrDefault("status", "");
			if (statuses.contains(text)) {
				return error(403, 187, "Status is a duplicate.");
			}
			statuses.add(text);
			// Status ids here count up from 1 as statuses are posted, unlike Twitter's large
			// snowflake ids.
			return json(new JSONObject().put("id", statuses.size()).put("id_str", String.valueOf(statuses.size())).put("text", text)
					.put("created_at", date(new Date())).put("user", user));
		}
		return error(404, 34, "Sorry, that page does not exist.");
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> out = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				out.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return out;
	}

	private static String date(Date date) {
		// This uses the JVM's default time zone, whereas Twitter always gives created_at in UTC
		// (+0000).
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(date);
	}

	private static ShowApiServer.Reply text(int status, String text) {
		return new ShowApiServer.Reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	private static ShowApiServer.Reply json(JSONObject o) {
		return new ShowApiServer.Reply(200, "application/json", ShowApiServer.bytes(o));
	}

	private static ShowApiServer.Reply error(int status, int code, String message) throws JSONException {
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		return new ShowApiServer.Reply(status, "application/json", ShowApiServer.bytes(new JSONObject().put("errors", new org.json.JSONArray().put(error))));
	}
}
