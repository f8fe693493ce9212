/*
 * STAND-IN for the platform server's bank host (see PlatformServer, which routes it here): the
 * balance of each user in coins, the game's items and the coin packs (fixed catalogues), debit
 * transactions moving new -> authorized (the price is taken) -> open -> closed, or to canceled (the
 * price is given back), and credits from in-app purchases whose receipt carries the signature that
 * the billing stand-in makes (Base64 SHA-256 of the purchase JSON); each order is credited once.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlatformBank {

	/** The coins a new user has. */
	static final int START_BALANCE = 100;

	static final String CURRENCY = "Coin";

	/** The game's items: id, name, price in coins, description. */
	static final String[][] ITEMS = { { "1001", "Potion", "10", "Restores 50 HP." },
			{ "1002", "Elixir", "50", "Restores all HP and MP." },
			{ "1003", "Revive Stone", "100", "Brings a fallen monster back." } };

	/** The coin packs sold through in-app billing: sku, price shown, coins. */
	static final String[][] PACKS = { { "coins_100", "$0.99", "100" }, { "coins_550", "$4.99", "550" },
			{ "coins_1200", "$9.99", "1200" } };

	/** A debit transaction: its owner, its price and its JSON as the SDK reads it. */
	static final class Debit {
		String owner;
		int total;
		JSONObject json;
	}

	static final Map<String, Debit> debits = new LinkedHashMap<String, Debit>();
	static final Map<String, String> credits = new HashMap<String, String>(); // order id -> transaction id

	private PlatformBank() {
	}

	static void reset() {
		debits.clear();
		credits.clear();
	}

	static PlatformServer.Reply bank(PlatformServer.Call c) throws JSONException {
		String denied = PlatformServer.authenticate(c);
		if (c.user == null || denied != null && c.header("Authorization") != null) {
			return PlatformServer.error(401, denied != null ? denied : "login required");
		}
		String[] s = c.path.substring(1).split("/");
		if (s.length < 2 || !s[0].equals("bank")) {
			return PlatformServer.error(404, "not found: " + c.path);
		}
		switch (s[1] + "/" + s.length) {
		case "balance/2":
			return PlatformServer.ok(new JSONObject().put("success", true).put("balance", c.user.balance)
					.put("currency", CURRENCY).put("currency_icon", "http://" + c.assetsHost() + "/system/currency/coin.png"));
		case "items/2":
			JSONArray packs = new JSONArray();
			for (String[] pack : PACKS) {
				packs.put(new JSONObject().put("sku", pack[0]).put("display_origin_price", pack[1]).put("value", pack[2])
						.put("currency", CURRENCY));
			}
			return PlatformServer.ok(new JSONObject().put("items", packs));
		case "inventory/4":
			JSONArray entry = new JSONArray();
			for (String id : PlatformServer.decode(s[3]).split(",")) {
				if (item(c.assetsHost(), id) == null) {
					return PlatformServer.error(404, "no such item: " + id);
				}
				entry.put(item(c.assetsHost(), id));
			}
			return PlatformServer.ok(new JSONObject().put("entry", entry));
		case "debit/2":
			JSONArray pending = new JSONArray();
			for (Map.Entry<String, Debit> debit : debits.entrySet()) {
				if (debit.getValue().owner.equals(c.user.id)
						&& debit.getValue().json.getString("state").matches("new|authorized|open")) {
					pending.put(debit.getKey());
				}
			}
			return PlatformServer.ok(new JSONObject().put("transactions", pending));
		case "debit/3":
			return c.method.equals("POST") ? create(c) : PlatformServer.error(405, "method not allowed");
		case "debit/4":
			Debit debit = debits.get(PlatformServer.decode(s[3]));
			if (debit == null || !debit.owner.equals(c.user.id)) {
				return PlatformServer.error(404, "no such transaction");
			}
			return c.method.equals("PUT") ? move(c, debit) : PlatformServer.ok(debit.json);
		case "credit/2":
			return c.method.equals("POST") ? credit(c) : PlatformServer.error(405, "method not allowed");
		default:
			return PlatformServer.error(404, "not found: " + c.path);
		}
	}

	private static JSONObject item(String assets, String id) throws JSONException {
		for (String[] item : ITEMS) {
			if (item[0].equals(id)) {
				return new JSONObject().put("id", item[0]).put("name", item[1]).put("value", Integer.parseInt(item[2]))
						.put("description", item[3]).put("imageUrl", "http://" + assets + "/system/items/" + item[0] + ".png")
						.put("iapEnabled", false);
			}
		}
		return null;
	}

	/** POST bank/debit/@app, JSON {"items":[{"item":{"sku"},"quantity"}],"comment","os"}. */
	private static PlatformServer.Reply create(PlatformServer.Call c) throws JSONException {
		JSONObject body = new JSONObject(c.body);
		JSONArray lines = body.getJSONArray("items");
		Debit debit = new Debit();
		JSONArray items = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject item = item(c.assetsHost(), lines.getJSONObject(i).getJSONObject("item").getString("sku"));
			int quantity = lines.getJSONObject(i).optInt("quantity", 1);
			if (item == null || quantity < 1) {
				return PlatformServer.error(400, item == null ? "no such item" : "quantity must be 1 or more");
			}
			items.put(new JSONObject().put("item", item).put("quantity", quantity));
			debit.total += item.getInt("value") * quantity;
		}
		if (items.length() == 0) {
			return PlatformServer.error(400, "no items");
		}
		return PlatformServer.ok(add(debit, c.user.id, items, body.optString("comment", "")));
	}

	private static JSONObject add(Debit debit, String owner, JSONArray items, String comment) throws JSONException {
		String id = String.valueOf(debits.size() + 1);
		debit.owner = owner;
		debit.json = new JSONObject().put("id", id).put("items", items).put("comment", comment)
				.put("state", "new").put("published", PlatformServer.now()).put("updated", PlatformServer.now());
		debits.put(id, debit);
		return debit.json;
	}

	/**
	 * A new transaction of one item for the user, made as the game's server makes one for its page
	 * (GameServer's shop); its id, or null for an unknown user or item.
	 */
	static String debit(String owner, String sku) throws JSONException {
		synchronized (PlatformServer.class) {
			JSONObject item = item("assets.service.example", sku);
			if (item == null || !PlatformServer.users.containsKey(owner)) {
				return null;
			}
			Debit debit = new Debit();
			debit.total = item.getInt("value");
			return add(debit, owner, new JSONArray().put(new JSONObject().put("item", item).put("quantity", 1)), "").getString("id");
		}
	}

	/** PUT bank/debit/@app/{id}?state=authorized|open|closed|cancel. */
	private static PlatformServer.Reply move(PlatformServer.Call c, Debit debit) throws JSONException {
		String to = "cancel".equals(c.param("state")) ? "canceled" : String.valueOf(c.param("state"));
		String from = debit.json.getString("state");
		boolean paid = from.equals("authorized") || from.equals("open");
		if (!from.equals(to)) {
			if (!(from + ">" + to).matches("new>authorized|authorized>open|open>closed|(new|authorized|open)>canceled")) {
				return PlatformServer.error(409, "a transaction that is " + from + " can't become " + to);
			}
			if (to.equals("authorized") && c.user.balance < debit.total) {
				return PlatformServer.error(402, "balance too low");
			}
			c.user.balance += to.equals("authorized") ? -debit.total : to.equals("canceled") && paid ? debit.total : 0;
			debit.json.put("state", to).put("updated", PlatformServer.now());
		}
		return PlatformServer.ok(debit.json);
	}

	/**
	 * POST bank/credit, JSON {"item":{"sku"},"receipt":"{\"data\":purchase,\"signature\":...}",...}:
	 * {"success":true,"transaction_id"} once the receipt is verified and the coins credited, else
	 * {"success":false,"error_msg"}, which is bank.errors.invalid_payment for a receipt that is not a
	 * paid purchase signed by the store.
	 */
	private static PlatformServer.Reply credit(PlatformServer.Call c) throws JSONException {
		JSONObject body = new JSONObject(c.body);
		Object sent = body.get("receipt");
		JSONObject receipt = sent instanceof JSONObject ? (JSONObject) sent : new JSONObject(sent.toString());
		String data = receipt.getString("data");
		JSONObject purchase = new JSONObject(data);
		String sku = purchase.optString("productId");
		String problem = null;
		if (!sha256(data).equals(receipt.optString("signature")) || purchase.optInt("purchaseState", -1) != 0) {
			problem = "bank.errors.invalid_payment";
		} else if (!sku.equals(body.getJSONObject("item").optString("sku", sku))) {
			problem = "receipt is for another item";
		}
		String[] bought = null;
		for (String[] pack : PACKS) {
			bought = pack[0].equals(sku) ? pack : bought;
		}
		if (problem == null && bought == null) {
			problem = "no such coin pack: " + sku;
		}
		if (problem != null) {
			return PlatformServer.ok(new JSONObject().put("success", false).put("error_msg", problem));
		}
		String order = purchase.getString("orderId");
		if (!credits.containsKey(order)) {
			credits.put(order, "c" + (credits.size() + 1));
			c.user.balance += Integer.parseInt(bought[2]);
		}
		return PlatformServer.ok(new JSONObject().put("success", true).put("transaction_id", credits.get(order)));
	}

	private static String sha256(String data) {
		try {
			return Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
