/*
 * Registers handlers on server.api that answer from the JSON in server.data: exhibitor and feature
 * details and lists, competitions filtered by search terms, brochures, share counts and collection
 * images. Handlers driven by the request body first call server.show, then either server.user or,
 * where an account is needed, server.requireUser. Favourites are kept on the User for each kind.
 * The shares map here counts add_sharecount calls per email, and get_sharecount gives the discount
 * code once that count reaches the share_competition target. Image and form handlers take their id
 * from the path with ShowApiServer.arg and pass 404 to byId, where body lookups pass 200.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The API stand-in's endpoints for exhibitors, features, competitions, share counts, collections, treasure hunt (see ShowApiServer). */
class ExhibitorEndpoints {

	private final ShowApiServer server;
	/** Shares per user email, counted by social/add_sharecount. */
	private final Map<String, Integer> shares = new HashMap<String, Integer>();

	ExhibitorEndpoints(ShowApiServer server) {
		this.server = server;
		JSONObject data = server.data;
		server.api.put("exhibitors/get_summary", r -> {
			server.show(r);
			return ShowApiServer.ok().put("exhibitors", new JSONObject().put("count", ShowApiServer.list(data, "exhibitors").size()));
		});
		server.api.put("exhibitors/get_details", r -> {
			server.show(r);
			ShowApiServer.User user = server.user(r.body.optJSONObject("user"));
			int id = r.body.getInt("id");
			JSONObject e = ShowApiServer.byId(ShowApiServer.list(data, "exhibitors"), id, "exhibitor", 200);
			JSONObject exhibitor = ShowApiServer.copy(e).put("isFavorite", ShowApiServer.flag(user, "exhibitors", id))
					.put("isSubscribedToNewsletter", ShowApiServer.flag(user, "subscriptions", id))
					.put("isAcceptingNewsletter", e.optInt("isAcceptingNewsletter", 0)).put("brochure", e.optInt("brochure", 0))
					.put("websiteUrl", e.optString("websiteUrl", "")).put("map_ids", e.has("map_id") ? String.valueOf(e.getInt("map_id")) : "")
					.put("images", new JSONArray().put(r.base + "exhibitors/image/" + id));
			JSONArray deals = new JSONArray();
			for (JSONObject d : ShowApiServer.list(data, "deals")) {
				if (d.getInt("exhibitor_id") == id) {
					int sum = 0, n = d.optJSONArray("ratings") == null ? 0 : d.getJSONArray("ratings").length();
					for (int stars : ShowApiServer.ints(d.optJSONArray("ratings"))) {
						sum += stars;
					}
					deals.put(new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name")).put("price", d.getString("price"))
							.put("specialPriceText", d.getString("special_price")).put("priceText", "").put("rating", n == 0 ? 0 : Math.round((float) sum / n))
							.put("isFavorite", ShowApiServer.flag(user, "deals", d.getInt("id"))).put("thumbImage", r.base + "deals/image/" + d.getInt("id") + "/0"));
				}
			}
			JSONArray competitions = new JSONArray();
			for (JSONObject c : ShowApiServer.list(data, "competitions")) {
				if (c.getInt("exhibitor_id") == id) {
					competitions.put(new JSONObject().put("id", c.getInt("id")).put("formUrl", r.base + "competitions/form/" + c.getInt("id")));
				}
			}
			return ShowApiServer.ok().put("exhibitor", exhibitor).put("deals", deals).put("competitions", competitions);
		});
		server.api.put("exhibitors/image", r -> ShowApiServer.png(ShowApiServer.byId(ShowApiServer.list(data, "exhibitors"),
				ShowApiServer.arg(r, 0), "exhibitor", 404).optString("colour", "#B3E5FC")));
		server.api.put("exhibitors/get_brochure", r -> {
			server.show(r);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			JSONObject e = ShowApiServer.byId(ShowApiServer.list(data, "exhibitors"), r.body.getInt("id"), "exhibitor", 200);
			if (e.optInt("brochure", 0) != 1) {
				throw new ShowApiServer.Refused(e.getString("name") + " has no brochure");
			}
			return ShowApiServer.ok().put("message", "The brochure of " + e.getString("name") + " has been sent to " + user.email);
		});
		for (String kind : new String[] {"exhibitors", "features"}) {
			server.api.put(kind + "/add_favorites", r -> favourites(r, kind, true));
			server.api.put(kind + "/remove_favorites", r -> favourites(r, kind, false));
		}

		server.api.put("features/get_list", r -> {
			server.show(r);
			ShowApiServer.User user = server.user(r.body.optJSONObject("user"));
			List<JSONObject> all = ShowApiServer.list(data, "features");
			all.sort((a, b) -> a.optString("startTime").compareTo(b.optString("startTime")));
			JSONArray features = new JSONArray();
			for (JSONObject f : ShowApiServer.page(all, r.body)) {
				features.put(ShowApiServer.copy(f).put("isFavorite", ShowApiServer.flag(user, "features", f.getInt("id"))));
			}
			return ShowApiServer.ok().put("features", features);
		});
		server.api.put("features/get_details", r -> {
			server.show(r);
			ShowApiServer.User user = server.user(r.body.optJSONObject("user"));
			List<JSONObject> all = ShowApiServer.list(data, "features");
			JSONObject f = ShowApiServer.byId(all, r.body.getInt("id"), "feature", 200);
			// Coming up: the features that start after this one, soonest first.
			all.removeIf(o -> o.optString("startTime").compareTo(f.optString("startTime")) <= 0);
			all.sort((a, b) -> a.optString("startTime").compareTo(b.optString("startTime")));
			return ShowApiServer.ok().put("feature", ShowApiServer.copy(f).put("isFavorite", ShowApiServer.flag(user, "features", f.getInt("id")))
					.put("docUploaded", f.optInt("docUploaded", 0)).put("images", new JSONArray())).put("comingUpfeatures", new JSONArray(all));
		});

		server.api.put("competitions/get_list", r -> {
			server.show(r);
			List<String> terms = ShowApiServer.strings(r.body.optJSONArray("searchTerms"));
			terms.removeIf(String::isEmpty);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject c : ShowApiServer.list(data, "competitions")) {
				JSONObject e = ShowApiServer.byId(ShowApiServer.list(data, "exhibitors"), c.getInt("exhibitor_id"), "exhibitor", 200);
				found.add(ShowApiServer.copy(c).put("formUrl", r.base + "competitions/form/" + c.getInt("id")).put("exhibitor",
						new JSONObject().put("id", e.getInt("id")).put("name", e.getString("name")).put("stand", e.getString("stand"))));
			}
			// A competition matches when its name, description or exhibitor name holds one of the terms.
			found.removeIf(c -> {
				String text = (c.optString("name") + " " + c.optString("description") + " " + c.optJSONObject("exhibitor").optString("name")).toLowerCase();
				return !terms.isEmpty() && terms.stream().noneMatch(t -> text.contains(t.toLowerCase()));
			});
			return ShowApiServer.ok().put("competitions", new JSONArray(ShowApiServer.page(found, r.body)));
		});
		server.api.put("competitions/form", r -> {
			JSONObject c = ShowApiServer.byId(ShowApiServer.list(data, "competitions"), ShowApiServer.arg(r, 0), "competition", 404);
			return new ShowApiServer.Reply(200, "text/html", ("<html><body><h1>" + c.getString("name") + "</h1><p>" + c.getString("description")
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		});

		server.api.put("social/get_sharecount", r -> {
			server.show(r);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			JSONObject prize = data.getJSONObject("share_competition");
			int count = shares.getOrDefault(user.email, 0);
			return ShowApiServer.ok().put("shareCount", count).put("shareTarget", prize.getInt("target"))
					.put("discountCode", count >= prize.getInt("target") ? prize.getString("discount_code") : "");
		});
		server.api.put("social/add_sharecount", r -> {
			server.show(r);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			if (r.body.optString("network").isEmpty() || r.body.optString("type").isEmpty()) {
				throw new ShowApiServer.Refused("Missing network or type of the share");
			}
			int count = shares.getOrDefault(user.email, 0) + 1;
			shares.put(user.email, count);
			return ShowApiServer.ok().put("shareCount", count).put("shareGoal", count >= data.getJSONObject("share_competition").getInt("target") ? 1 : 0);
		});

		server.api.put("show/get_collections", r -> {
			server.show(r);
			List<JSONObject> collections = ShowApiServer.list(data, "collections");
			collections.sort((a, b) -> a.optInt("sortNumber") - b.optInt("sortNumber"));
			JSONArray categories = new JSONArray();
			for (JSONObject c : collections) {
				categories.put(new JSONObject().put("cateID", c.getString("cateID")).put("name", c.getString("name"))
						.put("sortNumber", c.getInt("sortNumber")).put("imageURL", r.base + "show/collection_image/" + c.getInt("id") + ".png"));
			}
			return ShowApiServer.ok().put("categories", categories).put("imageSizes", data.getJSONObject("collection_image_sizes"));
		});
		// The app puts the size for its screen density before the file name: .../collection_image/<size>/<id>.png
		server.api.put("show/collection_image", r -> {
			JSONObject sizes = data.getJSONObject("collection_image_sizes");
			if (r.args.size() != 2 || ShowApiServer.names(sizes).stream().noneMatch(k -> sizes.optString(k).equals(r.args.get(0)))
					|| !r.args.get(1).matches("\\d+\\.png")) {
				throw new ShowApiServer.Refused(404, "Unknown image");
			}
			int id = Integer.parseInt(r.args.get(1).replace(".png", ""));
			return ShowApiServer.png(ShowApiServer.byId(ShowApiServer.list(data, "collections"), id, "collection", 404).getString("colour"));
		});
	}

	/** Adds or removes the request's ids (which must name items of the kind) to or from the user's favourites. */
	private JSONObject favourites(ShowApiServer.Request r, String kind, boolean add) throws JSONException {
		server.show(r);
		ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
		for (int id : ShowApiServer.ints(r.body.optJSONArray("ids"))) {
			ShowApiServer.byId(ShowApiServer.list(server.data, kind), id, kind.substring(0, kind.length() - 1), 200);
			if (add) {
				user.favourites(kind).add(id);
			} else {
				user.favourites(kind).remove(id);
			}
		}
		return ShowApiServer.ok();
	}
}
