/*
 * Registers its handlers in the server's api map from the constructor. All but the two image
 * handlers first pass the request to server.show and then read the shared server.data, and the
 * list and details answers are both built by the listed helper. Favourites live on the server's
 * User objects under "deals". The only state held here lasts as long as this object. For each deal
 * id, ratings keeps one star count per user email, so a second rating from the same user replaces
 * the first. Submitted reviews are appended to pendingReviews.
 */
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API stand-in's endpoints for deals: lists, filters, details, banners, reviews, ratings,
 * favourites (see ShowApiServer). A list is filtered as the app's own local filter does it
 * (DealsListFragmentBase.filterLocalJsonResponse): any of the categories, any search term in the
 * name or descriptions, any of the exhibitors; and by deal list (dealListID) and collection (catID:
 * the "deals" of the data's "collections" item with that cateID). Images are solid-colour PNGs,
 * the colours of a deal's "images" and of an ad. Ratings are the data's plus one per user;
 * submitted reviews wait for approval, so only the data's "deal_reviews" are listed.
 */
class DealEndpoints {

	private final ShowApiServer server;
	private final Map<Integer, Map<String, Integer>> ratings = new HashMap<Integer, Map<String, Integer>>();
	private final List<JSONObject> pendingReviews = new ArrayList<JSONObject>();

	DealEndpoints(ShowApiServer server) {
		this.server = server;
		server.api.put("deals/get_list", this::list);
		server.api.put("deals/get_details", r -> {
			server.show(r);
			ShowApiServer.User user = server.user(r.body.optJSONObject("user"));
			JSONObject d = deal(r.body.optInt("id"));
			JSONObject e = ShowApiServer.byId(ShowApiServer.list(server.data, "exhibitors"), d.getInt("exhibitor_id"), "exhibitor", 200);
			JSONObject deal = listed(r, user, d).put("formurl", "").put("priceText", "").put("type", d.optString("type", "sellable"))
					.put("websiteUrl", r.base.substring(0, r.base.indexOf('/', 7) + 1) + "deals/" + d.getInt("id")).put("brochure", d.optInt("brochure"))
					.put("images", images(r, d));
			JSONObject exhibitor = new JSONObject().put("id", e.getInt("id")).put("name", e.getString("name")).put("stand", e.getString("stand"))
					.put("mapX", e.get("mapX")).put("mapY", e.get("mapY")).put("images", new JSONArray().put(r.base + "exhibitors/image/" + e.getInt("id")));
			return ShowApiServer.ok().put("deal", deal).put("exhibitor", exhibitor);
		});
		server.api.put("deals/image", r -> ShowApiServer.png(deal(ShowApiServer.arg(r, 0)).getJSONArray("images").getString(ShowApiServer.arg(r, 1))));
		server.api.put("deals/get_brochure", r -> {
			server.show(r);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			if (deal(r.body.optInt("id")).optInt("brochure") != 1) {
				throw new ShowApiServer.Refused("This deal has no brochure");
			}
			return ShowApiServer.ok().put("message", "The brochure has been sent to " + user.email);
		});
		server.api.put("deals/add_favorites", r -> favourites(r, true));
		server.api.put("deals/remove_favorites", r -> favourites(r, false));
		server.api.put("deals/rate", r -> {
			server.show(r);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			int id = deal(r.body.optInt("id")).getInt("id"), stars = r.body.optInt("rating");
			if (stars < 1 || stars > 5) {
				throw new ShowApiServer.Refused("A rating is 1 to 5 stars");
			}
			ratings.computeIfAbsent(id, k -> new LinkedHashMap<String, Integer>()).put(user.email, stars);
			return ShowApiServer.ok();
		});
		server.api.put("deals/getProductReview", r -> {
			server.show(r);
			int id = deal(r.body.optInt("id")).getInt("id");
			JSONArray reviews = new JSONArray();
			for (JSONObject review : ShowApiServer.list(server.data, "deal_reviews")) {
				if (review.getInt("deal_id") == id) {
					reviews.put(review);
				}
			}
			if (reviews.length() == 0) {
				throw new ShowApiServer.Refused("No reviews yet");
			}
			return ShowApiServer.ok().put("review", reviews);
		});
		server.api.put("deals/submitProductReview", r -> {
			server.show(r);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			JSONObject review = r.body.getJSONObject("review");
			deal(review.optInt("id"));
			int stars = review.optInt("stars");
			if (stars < 1 || stars > 5) {
				throw new ShowApiServer.Refused("A review needs 1 to 5 stars");
			}
			pendingReviews.add(ShowApiServer.copy(review).put("email", user.email));
			return ShowApiServer.ok();
		});
		server.api.put("advetisements/get_list", r -> {
			server.show(r);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject ad : ShowApiServer.list(server.data, "ads")) {
				if (ad.getString("type").equals(r.body.optString("type"))) {
					found.add(ad);
				}
			}
			JSONArray ads = new JSONArray();
			for (JSONObject ad : ShowApiServer.page(found, r.body)) {
				JSONObject out = new JSONObject().put("id", ad.getInt("id")).put("imageUrl", r.base + "advetisements/image/" + ad.getInt("id"));
				for (String link : new String[] { "clickUrl", "exhibitorid", "dealid" }) {
					out.put(link, ad.has(link) ? String.valueOf(ad.get(link)) : JSONObject.NULL);
				}
				ads.put(out);
			}
			return ShowApiServer.ok().put("ads", ads);
		});
		server.api.put("advetisements/image", r -> ShowApiServer.png(ShowApiServer.byId(ShowApiServer.list(server.data, "ads"), ShowApiServer.arg(r, 0), "ad", 404).getString("colour")));
	}

	private JSONObject list(ShowApiServer.Request r) throws JSONException {
		server.show(r);
		ShowApiServer.User user = server.user(r.body.optJSONObject("user"));
		List<Integer> only = null;
		if (!r.body.optString("dealListID").isEmpty()) {
			only = ShowApiServer.ints(ShowApiServer.byId(ShowApiServer.list(server.data, "deal_lists"), r.body.getInt("dealListID"), "deal list", 200).getJSONArray("deals"));
		}
		if (!r.body.optString("catID").isEmpty()) {
			List<Integer> collection = null;
			for (JSONObject c : ShowApiServer.list(server.data, "collections")) {
				if (c.getString("cateID").equals(r.body.getString("catID"))) {
					collection = ShowApiServer.ints(c.getJSONArray("deals"));
				}
			}
			if (collection == null) {
				throw new ShowApiServer.Refused("Unknown collection: " + r.body.getString("catID"));
			}
			if (only != null) {
				collection.retainAll(only);
			}
			only = collection;
		}
		List<String> categories = ShowApiServer.strings(r.body.optJSONArray("filters"));
		List<String> terms = ShowApiServer.strings(r.body.optJSONArray("searchTerms"));
		List<String> exhibitors = new ArrayList<String>();
		for (int i = 0; r.body.optJSONArray("exhibitorFilter") != null && i < r.body.getJSONArray("exhibitorFilter").length(); i++) {
			exhibitors.add(String.valueOf(r.body.getJSONArray("exhibitorFilter").get(i)));
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject d : ShowApiServer.list(server.data, "deals")) {
			if ((only == null || only.contains(d.getInt("id"))) && (categories.isEmpty() || anyIgnoringCase(categories, ShowApiServer.strings(d.getJSONArray("categories"))))
					&& (terms.isEmpty() || matches(terms, d)) && (exhibitors.isEmpty() || exhibitors.contains(String.valueOf(d.getInt("exhibitor_id"))))) {
				found.add(d);
			}
		}
		JSONArray deals = new JSONArray();
		for (JSONObject d : ShowApiServer.page(found, r.body)) {
			deals.put(listed(r, user, d));
		}
		return ShowApiServer.ok().put("deals", deals);
	}

	/** A deal as lists show it: the data's fields with the user's favourite, the rating, the thumb and the exhibitor. */
	private JSONObject listed(ShowApiServer.Request r, ShowApiServer.User user, JSONObject d) throws JSONException {
		int id = d.getInt("id");
		List<Integer> stars = ShowApiServer.ints(d.optJSONArray("ratings"));
		stars.addAll(ratings.getOrDefault(id, new HashMap<String, Integer>()).values());
		int sum = 0;
		for (int s : stars) {
			sum += s;
		}
		JSONObject e = ShowApiServer.byId(ShowApiServer.list(server.data, "exhibitors"), d.getInt("exhibitor_id"), "exhibitor", 200);
		return ShowApiServer.copy(d).put("isFavorite", ShowApiServer.flag(user, "deals", id)).put("specialPriceText", d.optString("special_price"))
				.put("rating", stars.isEmpty() ? 0 : Math.round((float) sum / stars.size())).put("numberRatings", stars.size())
				.put("thumbImage", r.base + "deals/image/" + id + "/0")
				.put("exhibitor", new JSONObject().put("id", String.valueOf(e.getInt("id"))).put("name", e.getString("name")).put("stand", e.getString("stand")));
	}

	private JSONArray images(ShowApiServer.Request r, JSONObject d) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < d.optJSONArray("images").length(); i++) {
			out.put(r.base + "deals/image/" + d.getInt("id") + "/" + i);
		}
		return out;
	}

	private JSONObject favourites(ShowApiServer.Request r, boolean add) throws JSONException {
		server.show(r);
		ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
		for (int id : ShowApiServer.ints(r.body.getJSONArray("ids"))) {
			deal(id);
			if (add) {
				user.favourites("deals").add(id);
			} else {
				user.favourites("deals").remove(id);
			}
		}
		JSONObject answer = ShowApiServer.ok();
		if (r.body.has("dealListID")) {
			// A treasure hunt: how many of the hunt's deals the user has still to find.
			List<Integer> hunt = ShowApiServer.ints(ShowApiServer.byId(ShowApiServer.list(server.data, "deal_lists"),
					r.body.getInt("dealListID"), "deal list", 200).getJSONArray("deals"));
			hunt.removeAll(user.favourites("deals"));
			answer.put("left", String.valueOf(hunt.size()));
		}
		return answer;
	}

	private JSONObject deal(int id) throws JSONException {
		return ShowApiServer.byId(ShowApiServer.list(server.data, "deals"), id, "deal", 200);
	}

	private static boolean anyIgnoringCase(List<String> wanted, List<String> have) {
		for (String w : wanted) {
			for (String h : have) {
				if (w.equalsIgnoreCase(h)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean matches(List<String> terms, JSONObject d) {
		String text = (d.optString("name") + "\n" + d.optString("description") + "\n" + d.optString("short_description") + "\n" + d.optString("barcodes")).toLowerCase();
		for (String t : terms) {
			if (text.contains(t.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
