/*
 * Keeps carts, addresses and checkout quotes in memory for each user and builds orders from them,
 * beginning with the data's seeded "orders". A purchase needs its calls in this order: addToCart
 * (checked against stock), setAddress for both shipping and billing, startCheckout with a
 * non-empty shipping_method list and total_origins equal to the cart's exhibitor count, then
 * payOrderCreditCard with that quote id. Checkout charges each chosen rate once and charges any
 * remaining origins at the cheapest rate: rates of 10 and 15 over three origins give 10 + 15 + 10
 * = 35. A paid order is numbered 100000001 plus the order count, drops its quote and removes its
 * items from the cart.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API stand-in's endpoints for cart, shipping, checkout, card payment, orders,
 * users/get_favorites (see ShowApiServer). Each user has a cart (deal id to quantity) and
 * addresses; a deal costs its special price when it has one. Deliveries come from each
 * exhibitor (an origin) at the data's "shipping_rates" for the state of a "postcodes" locality.
 * Totals are worked out as the app's cart shows them: GST is the eleventh of the subtotal that
 * its prices hold, the order total is subtotal and delivery. startCheckout hands out the public half of an RSA
 * key pair made for this server; payOrderCreditCard decrypts the card with the private half.
 * Card payment is a billing service: it is declined (unpaid) unless test code sets cardsPaid.
 */
public class ShopEndpoints {

	/** Declined (unpaid) unless test code sets it. */
	public boolean cardsPaid;

	private final ShowApiServer server;
	private final Map<ShowApiServer.User, Map<Integer, Integer>> carts = new HashMap<ShowApiServer.User, Map<Integer, Integer>>();
	private final Map<ShowApiServer.User, Map<String, JSONObject>> addresses = new HashMap<ShowApiServer.User, Map<String, JSONObject>>();
	private final Map<String, JSONObject> quotes = new HashMap<String, JSONObject>();
	/** Orders as the app reads them, with the buyer's "email" and item image paths below the API. */
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private KeyPair keys;
	private int quoteCount;

	ShopEndpoints(ShowApiServer server) throws JSONException {
		this.server = server;
		for (JSONObject o : ShowApiServer.list(server.data, "orders")) {
			Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
			for (JSONObject item : ShowApiServer.list(o, "items")) {
				items.put(item.getInt("id"), item.getInt("qty"));
			}
			JSONObject rate = rate(o.getString("shipping"));
			double delivery = origins(items).size() * price(rate, o.getJSONObject("deliveryAddress").getString("state"));
			orders.add(order(o.getString("number"), o.getString("orderDate"), o.getString("orderStatus"), o.getString("email"), items,
					rate.getString("method"), delivery, o.getJSONObject("deliveryAddress"), o.getJSONObject("billingAddress"),
					new JSONObject().put("paymentType", o.getString("payment")).put("paymentDetails", "")));
		}
		server.api.put("shopping/getCart", r -> {
			Map<Integer, Integer> cart = cart(r);
			if (cart.isEmpty()) {
				throw new ShowApiServer.Refused("Your cart is empty");
			}
			JSONArray ids = new JSONArray();
			for (Map.Entry<Integer, Integer> line : cart.entrySet()) {
				JSONObject d = deal(line.getKey()), e = exhibitor(d);
				ids.put(new JSONObject().put("id", String.valueOf(line.getKey())).put("qty", line.getValue()).put("productName", d.getString("name"))
						.put("productPrice", price(d)).put("exhibitorName", e.getString("name")).put("exhibitorStand", e.getString("stand"))
						.put("productThumbnail", r.base + "deals/image/" + line.getKey() + "/0"));
			}
			return ShowApiServer.ok().put("ids", ids);
		});
		server.api.put("shopping/addToCart", r -> {
			Map<Integer, Integer> cart = cart(r);
			for (JSONObject line : ShowApiServer.list(r.body, "ids")) {
				int id = deal(line.optInt("id")).getInt("id");
				cart.put(id, inStock(id, cart.getOrDefault(id, 0) + line.optInt("qty", 1)));
			}
			return ShowApiServer.ok();
		});
		server.api.put("shopping/updateCart", r -> {
			Map<Integer, Integer> cart = cart(r);
			for (JSONObject line : ShowApiServer.list(r.body, "ids")) {
				int id = line.optInt("id");
				if (!cart.containsKey(id)) {
					throw new ShowApiServer.Refused("This item is not in your cart");
				}
				if (line.optInt("qty") < 1) {
					throw new ShowApiServer.Refused("A quantity is at least 1");
				}
				cart.put(id, inStock(id, line.optInt("qty")));
			}
			return ShowApiServer.ok();
		});
		server.api.put("shopping/removeFromCart", r -> {
			Map<Integer, Integer> cart = cart(r);
			for (JSONObject line : ShowApiServer.list(r.body, "ids")) {
				cart.remove(line.optInt("id"));
			}
			return ShowApiServer.ok();
		});
		server.api.put("shopping/postcodeSearch", r -> {
			server.show(r);
			JSONArray found = new JSONArray();
			for (JSONObject place : ShowApiServer.list(server.data, "postcodes")) {
				if (place.getString("postcode").equals(r.body.optString("postCode").trim())) {
					found.put(ShowApiServer.copy(place).put("fulltext", place.getString("city") + ", " + place.getString("state") + " " + place.getString("postcode")));
				}
			}
			if (found.length() == 0) {
				throw new ShowApiServer.Refused("No suburb has the postcode " + r.body.optString("postCode"));
			}
			return ShowApiServer.ok().put("shippingAddress", found);
		});
		server.api.put("shopping/getShippingQuote", r -> {
			server.show(r);
			String state = place(r.body.optString("postCode"), r.body.optString("city")).getString("state");
			if (r.body.optInt("productPage") == 1) {
				// One deal's page: its delivery options.
				deal(r.body.optInt("id"));
				JSONArray shipping = new JSONArray();
				for (JSONObject rate : ShowApiServer.list(server.data, "shipping_rates")) {
					shipping.put(new JSONObject().put("shippingType", rate.getString("method")).put("shippingLength", rate.getString("days"))
							.put("shippingCost", money(price(rate, state))));
				}
				return ShowApiServer.ok().put("quotes", new JSONArray().put(new JSONObject().put("shipping", shipping)));
			}
			// The cart: the rates of each origin and the items it sends.
			Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
			for (String id : ShowApiServer.strings(r.body.optJSONArray("ids"))) {
				items.put(Integer.parseInt(id), 1);
			}
			JSONObject out = ShowApiServer.ok();
			for (Map.Entry<Integer, List<Integer>> origin : origins(items).entrySet()) {
				JSONArray rates = new JSONArray(), ids = new JSONArray();
				for (JSONObject rate : ShowApiServer.list(server.data, "shipping_rates")) {
					rates.put(new JSONObject().put("method", rate.getString("method")).put("price", money(price(rate, state))).put("value", rate.getString("value")));
				}
				for (int id : origin.getValue()) {
					ids.put(String.valueOf(id));
				}
				out.put(String.valueOf(origin.getKey()), new JSONObject().put("rates", rates).put("items", ids));
			}
			return out;
		});
		server.api.put("shopping/setAddress", r -> {
			ShowApiServer.User user = user(r);
			String type = r.body.optString("addressType");
			JSONObject address = r.body.optJSONObject("address");
			if (!type.equals("shipping") && !type.equals("billing") || address == null) {
				throw new ShowApiServer.Refused("A shipping or billing address is needed");
			}
			for (String field : new String[] { "firstName", "lastName", "addressLineOne", "postCode", "telephone" }) {
				if (address.optString(field).trim().isEmpty()) {
					throw new ShowApiServer.Refused("The " + type + " address has no " + field);
				}
			}
			addresses.computeIfAbsent(user, u -> new HashMap<String, JSONObject>()).put(type, ShowApiServer.copy(address));
			return ShowApiServer.ok();
		});
		server.api.put("shopping/startCheckout", r -> {
			ShowApiServer.User user = user(r);
			Map<Integer, Integer> cart = cart(r);
			Map<String, JSONObject> given = addresses.getOrDefault(user, new HashMap<String, JSONObject>());
			if (cart.isEmpty()) {
				throw new ShowApiServer.Refused("Your cart is empty");
			}
			if (!given.containsKey("shipping") || !given.containsKey("billing")) {
				throw new ShowApiServer.Refused("Shipping and billing addresses are needed");
			}
			int origins = origins(cart).size();
			List<String> chosen = ShowApiServer.strings(r.body.optJSONArray("shipping_method"));
			if (chosen.isEmpty() || r.body.optInt("total_origins") != origins) {
				throw new ShowApiServer.Refused("Please get a shipping quote for your cart");
			}
			// The app sends each chosen method once: each is charged once, and any further origin
			// at the cheapest of them.
			String state = given.get("shipping").optString("state");
			double delivery = 0, cheapest = Double.MAX_VALUE;
			Set<String> methods = new LinkedHashSet<String>();
			for (String value : chosen) {
				JSONObject rate = rate(value);
				delivery += price(rate, state);
				cheapest = Math.min(cheapest, price(rate, state));
				methods.add(rate.getString("method"));
			}
			delivery += Math.max(0, origins - chosen.size()) * cheapest;
			JSONObject lines = new JSONObject();
			for (Map.Entry<Integer, Integer> line : cart.entrySet()) {
				lines.put(String.valueOf(line.getKey()), line.getValue());
			}
			String id = "Q" + ++quoteCount;
			quotes.put(id, new JSONObject().put("email", user.email).put("cart", lines).put("delivery", delivery)
					.put("shippingType", String.join(", ", methods)));
			if (keys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keys = generator.generateKeyPair();
			}
			return ShowApiServer.ok().put("quoteId", id).put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		});
		server.api.put("shopping/payOrderCreditCard", r -> {
			ShowApiServer.User user = user(r);
			JSONObject quote = quotes.get(r.body.optString("quoteId"));
			if (quote == null || !quote.getString("email").equals(user.email)) {
				throw new ShowApiServer.Refused("Please check out again");
			}
			JSONObject card;
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
				card = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(r.body.optString("encryptedData"))), StandardCharsets.UTF_8));
			} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
				throw new ShowApiServer.Refused("The card details could not be read");
			}
			String number = card.optString("cc").replaceAll("[ -]", "");
			if (!luhn(number) || card.optString("cv").isEmpty() || card.optString("nm").isEmpty()) {
				throw new ShowApiServer.Refused("The card details are not valid");
			}
			if (!cardsPaid) {
				throw new ShowApiServer.Refused("Your card was declined");
			}
			Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
			JSONObject lines = quote.getJSONObject("cart");
			for (String id : ShowApiServer.names(lines)) {
				items.put(Integer.parseInt(id), lines.getInt(id));
			}
			String orderNumber = String.valueOf(100000001 + orders.size());
			Map<String, JSONObject> given = addresses.get(user);
			orders.add(order(orderNumber, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "Processing", user.email, items,
					quote.getString("shippingType"), quote.getDouble("delivery"), address(given.get("shipping")), address(given.get("billing")),
					new JSONObject().put("paymentType", card.optString("type")).put("paymentDetails", "Card ending " + number.substring(number.length() - 4))));
			quotes.remove(r.body.optString("quoteId"));
			carts.get(user).keySet().removeAll(items.keySet());
			return ShowApiServer.ok().put("orderId", orderNumber);
		});
		server.api.put("shopping/getOrders", r -> {
			ShowApiServer.User user = user(r);
			JSONArray ids = new JSONArray(), detail = new JSONArray();
			for (JSONObject order : orders) {
				if (order.getString("email").equals(user.email)) {
					ids.put(order.getJSONObject("order").getString("number"));
					detail.put(shown(r, order));
				}
			}
			JSONObject out = ShowApiServer.ok().put("orderIds", ids);
			return r.body.optBoolean("include_detail") ? out.put("order_detail", detail) : out;
		});
		server.api.put("shopping/getOrder", r -> {
			ShowApiServer.User user = user(r);
			for (JSONObject order : orders) {
				if (order.getString("email").equals(user.email) && order.getJSONObject("order").getString("number").equals(r.body.optString("orderId"))) {
					return shown(r, order).put("error", false);
				}
			}
			throw new ShowApiServer.Refused("Unknown order: " + r.body.optString("orderId"));
		});
		// An order item's image, named like a file (e.g. shopping/image/102.png) as the order lists store it.
		server.api.put("shopping/image", r -> ShowApiServer.png(deal(Integer.parseInt(r.args.get(0).replace(".png", ""))).getJSONArray("images").getString(0)));
		// The user's favourite deals, exhibitors and features, as the favourite lists read them.
		server.api.put("users/get_favorites", r -> {
			server.show(r);
			ShowApiServer.User user = server.requireUser(r.body.optJSONObject("user"));
			JSONObject out = ShowApiServer.ok();
			for (String kind : new String[] {"deals", "exhibitors", "features"}) {
				JSONArray items = new JSONArray();
				for (JSONObject item : ShowApiServer.list(server.data, kind)) {
					if (user.favourites(kind).contains(item.getInt("id"))) {
						List<Integer> stars = ShowApiServer.ints(item.optJSONArray("ratings"));
						items.put(ShowApiServer.copy(item).put("rating", stars.isEmpty() ? 0 : Math.round((float) stars.stream().mapToInt(i -> i).sum() / stars.size()))
								.put("thumbImage", r.base + "deals/image/" + item.getInt("id") + "/0"));
					}
				}
				out.put(kind, items);
			}
			return out;
		});
	}

	private ShowApiServer.User user(ShowApiServer.Request r) throws JSONException {
		server.show(r);
		return server.requireUser(r.body.optJSONObject("user"));
	}

	private Map<Integer, Integer> cart(ShowApiServer.Request r) throws JSONException {
		return carts.computeIfAbsent(user(r), u -> new LinkedHashMap<Integer, Integer>());
	}

	private int inStock(int id, int qty) throws JSONException {
		int stock = deal(id).optInt("stock");
		if (qty > stock) {
			throw new ShowApiServer.Refused(stock == 0 ? "This item is out of stock" : "Only " + stock + " of this item are in stock");
		}
		return qty;
	}

	/** The items' deal ids by the exhibitor that sends them. */
	private Map<Integer, List<Integer>> origins(Map<Integer, Integer> items) throws JSONException {
		Map<Integer, List<Integer>> origins = new LinkedHashMap<Integer, List<Integer>>();
		for (int id : items.keySet()) {
			origins.computeIfAbsent(deal(id).getInt("exhibitor_id"), k -> new ArrayList<Integer>()).add(id);
		}
		return origins;
	}

	private JSONObject place(String postcode, String city) throws JSONException {
		for (JSONObject place : ShowApiServer.list(server.data, "postcodes")) {
			if (place.getString("postcode").equals(postcode) && (city.isEmpty() || place.getString("city").equalsIgnoreCase(city))) {
				return place;
			}
		}
		throw new ShowApiServer.Refused("No suburb has the postcode " + postcode);
	}

	private JSONObject rate(String value) throws JSONException {
		for (JSONObject rate : ShowApiServer.list(server.data, "shipping_rates")) {
			if (rate.getString("value").equals(value)) {
				return rate;
			}
		}
		throw new ShowApiServer.Refused("Unknown shipping method: " + value);
	}

	/** The rate's price to the state, else its price to anywhere else ("*"). */
	private static double price(JSONObject rate, String state) throws JSONException {
		JSONObject prices = rate.getJSONObject("prices");
		return Double.parseDouble(prices.optString(state, prices.getString("*")));
	}

	private JSONObject deal(int id) throws JSONException {
		return ShowApiServer.byId(ShowApiServer.list(server.data, "deals"), id, "deal", 200);
	}

	private JSONObject exhibitor(JSONObject deal) throws JSONException {
		return ShowApiServer.byId(ShowApiServer.list(server.data, "exhibitors"), deal.getInt("exhibitor_id"), "exhibitor", 200);
	}

	/** What the deal costs: its special price when it has one. */
	private static String price(JSONObject deal) {
		return deal.optString("special_price").isEmpty() ? deal.optString("price") : deal.optString("special_price");
	}

	private static String money(double amount) {
		return String.format(Locale.ROOT, "%.2f", amount);
	}

	/** A setAddress address as orders show it. */
	private static JSONObject address(JSONObject a) throws JSONException {
		String two = a.optString("addressLineTwo").trim();
		return new JSONObject().put("address", a.getString("addressLineOne") + (two.isEmpty() ? "" : ", " + two)).put("suburb", a.optString("suburb"))
				.put("postCode", a.getString("postCode")).put("state", a.optString("state")).put("countryShortCode", a.optString("countryShortCode"));
	}

	private JSONObject order(String number, String date, String status, String email, Map<Integer, Integer> items, String shippingType,
			double delivery, JSONObject deliveryAddress, JSONObject billingAddress, JSONObject payment) throws JSONException {
		double subtotal = 0;
		JSONArray lines = new JSONArray();
		Map<String, Double> byExhibitor = new LinkedHashMap<String, Double>();
		for (Map.Entry<Integer, Integer> item : items.entrySet()) {
			JSONObject d = deal(item.getKey());
			double row = Double.parseDouble(price(d)) * item.getValue();
			subtotal += row;
			byExhibitor.merge(exhibitor(d).getString("name"), row, Double::sum);
			lines.put(new JSONObject().put("itemId", String.valueOf(item.getKey())).put("quantity", String.valueOf(item.getValue()))
					.put("deliveryOption", shippingType).put("lineCost", price(d)).put("row_total", money(row)).put("productName", d.getString("name"))
					.put("exhibitorName", exhibitor(d).getString("name")).put("imageUrl", "shopping/image/" + item.getKey() + ".png"));
		}
		JSONArray exhibitors = new JSONArray();
		for (Map.Entry<String, Double> e : byExhibitor.entrySet()) {
			exhibitors.put(new JSONObject().put("exhibitorName", e.getKey()).put("subtotal", money(e.getValue())));
		}
		double gst = subtotal / 11;
		return new JSONObject().put("email", email).put("order", new JSONObject().put("number", number).put("orderStatus", status).put("orderDate", date)
				.put("subtotal", money(subtotal)).put("gst", money(gst)).put("deliveryCost", money(delivery)).put("totalCost", money(subtotal + delivery))
				.put("shippingType", shippingType).put("trackingNo", "").put("discountAmount", "0.00"))
				.put("orderItems", lines).put("deliveryAddress", deliveryAddress).put("billingAddress", billingAddress).put("payment", payment)
				.put("discount", new JSONArray()).put("exhibitors", exhibitors);
	}

	/** The order as the app reads it, its item images below the API's address. */
	private static JSONObject shown(ShowApiServer.Request r, JSONObject order) throws JSONException {
		JSONObject out = ShowApiServer.copy(order);
		out.remove("email");
		for (JSONObject item : ShowApiServer.list(out, "orderItems")) {
			item.put("imageUrl", r.base + item.getString("imageUrl"));
		}
		return out;
	}

	/** The card number's check digit is right (the Luhn check). */
	private static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
		}
		return sum % 10 == 0;
	}
}
