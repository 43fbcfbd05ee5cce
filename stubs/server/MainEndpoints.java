package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The API stand-in's endpoints for the main screen, its web pages (events/about, tickets, location) and QR scan (see ShowApiServer). */
class MainEndpoints {

	/** The usage events the app has sent (events/log), each with the sender's email. */
	final List<JSONObject> logged = new ArrayList<JSONObject>();

	MainEndpoints(ShowApiServer server) {
		// The web pages the menu and the dashboard open, for the show in the path (events/about/1).
		JSONObject e = server.event;
		server.api.put("events/about", r -> page(server, r, "About the show", "<p>" + text(e, "about") + "</p><p>" + text(e, "start_date") + " to "
				+ text(e, "end_date") + ", " + text(e, "opening_hours") + "</p><p>" + text(e, "venue") + "</p>"));
		server.api.put("events/tickets", r -> {
			StringBuilder rows = new StringBuilder();
			for (JSONObject ticket : ShowApiServer.list(e, "tickets")) {
				rows.append("<tr><td>").append(text(ticket, "name")).append("</td><td>$").append(text(ticket, "price")).append("</td></tr>");
			}
			return page(server, r, "Tickets", "<table>" + rows + "</table><p>" + text(e, "start_date") + " to " + text(e, "end_date") + "</p>");
		});
		server.api.put("events/location", r -> page(server, r, "Location", "<p>" + text(e, "venue") + "</p><p>" + text(e, "address") + "</p><p>"
				+ text(e, "directions") + "</p>"));
		// util.EventsTracker's batch of usage events.
		server.api.put("events/log", r -> {
			server.show(r);
			ShowApiServer.User user = server.user(r.body.optJSONObject("user"));
			for (JSONObject event : ShowApiServer.list(r.body, "events")) {
				logged.add(ShowApiServer.copy(event).put("email", user == null ? "" : user.email));
			}
			return ShowApiServer.ok();
		});
	}

	static ShowApiServer.Reply page(ShowApiServer server, ShowApiServer.Request r, String heading, String body) throws JSONException {
		JSONObject event = server.showFromArg(r).getJSONObject("event");
		String html = "<html><head><title>" + text(event, "name") + "</title></head><body><h1>" + heading + "</h1><h2>" + text(event, "name") + "</h2>" + body
				+ "</body></html>";
		return new ShowApiServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** A field of the data as HTML text. */
	static String text(JSONObject o, String name) {
		return o.optString(name).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
