/*
 * STAND-IN for the platform server: the social, bank, assets and webview hosts
 * of ServerMode, which StandIns routes here by the Host header. It answers the requests that the
 * SDK sends, in the shapes that the SDK reads, from state kept in memory: users (guests with a
 * generated name and secret, registered users), sessions (auth_token and oauth2 token, also sent
 * back as a cookie for the whole service domain), friends, appdata, blacklist, scores, balances,
 * debit transactions, credit purchases, notification settings, reward redemptions (each gives the
 * inviter a system message at the next login) and the analytics events received. OAuth 1.0
 * requests are checked against the app's consumer key and secret, which it reads from the app's
 * Consts.java. Only the catalogues (items, coin packs, leaderboards, games,
 * CPI offers, badges, the reward campaign, the sitemap's experiences) are fixed; they are the
 * platform's product data. The bank's part is in PlatformBank, the pages and images in PlatformWeb.
 * Tests read and reset the state through the static methods at the end.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer implements HttpHandler {

	/** The app's source that holds the consumer key and secret, read from the project's folder. */
	static final String CONSTS = "src/main/java/com/ralnevan/ww/a1683/WorldOfMonster_Android/Consts.java";

	static final String SESSION_COOKIE = "rsid";

	/** Leaderboards: id, title, unit, lower is better. */
	static final String[][] LEADERBOARDS = { { "1", "High Score", "points", "false" },
			{ "2", "Fastest Clear", "seconds", "true" } };

	/** Games of the platform: id, name, package. */
	static final String[][] GAMES = { { "1", "World of Monster", "com.ralnevan.ww.a1683.WorldOfMonster_Android" },
			{ "2", "Dungeon Friends", "com.example.dungeonfriends" } };

	static final String[] PROFANITY = { "damn", "crap", "idiot" };

	static final int BADGES = 6;

	/** The user's texts that the SDK sends and reads under these keys. */
	static final String[] PROFILE = { "gamertag", "email", "first_name", "last_name", "about_me", "birthday", "name",
			"badge_id" };

	/** The app's consumer key and secret. */
	static final Map<String, String> CONSUMERS = new HashMap<String, String>();

	static final SecureRandom RANDOM = new SecureRandom();

	// the state, guarded by PlatformServer.class
	static final Map<String, Account> users = new LinkedHashMap<String, Account>();
	static final Map<String, String> authTokens = new HashMap<String, String>(); // auth_token -> user id
	static final Map<String, String> accessTokens = new HashMap<String, String>(); // oauth2 token -> auth_token
	static final Map<String, String> socialAccounts = new HashMap<String, String>(); // type:id -> user id
	static final Map<String, Map<String, JSONObject>> scores = new HashMap<String, Map<String, JSONObject>>();
	static final List<JSONObject> notifications = new ArrayList<JSONObject>();
	static final List<JSONObject> events = new ArrayList<JSONObject>();
	static final List<String> uploadedBadges = new ArrayList<String>();
	static int nextUserId = 1001;

	/** A user of the platform. */
	static final class Account {
		final String id;
		String nickname;
		String password;
		String guestSecret;
		/** The texts of PROFILE that were set. */
		final Map<String, String> profile = new HashMap<String, String>();
		int grade;
		boolean optIn;
		boolean notify = true;
		int balance = PlatformBank.START_BALANCE;
		String redeemedCode;
		int redemptions;
		/** The system messages for this user's next session. */
		final List<JSONObject> messages = new ArrayList<JSONObject>();
		final Map<String, String> appdata = new LinkedHashMap<String, String>();
		final Set<String> friends = new LinkedHashSet<String>();
		final Set<String> blocked = new LinkedHashSet<String>();
		final Set<String> devices = new LinkedHashSet<String>();
		final Set<String> pushTokens = new LinkedHashSet<String>();

		Account(String id) {
			this.id = id;
		}
	}

	/** One request, parsed. */
	static final class Call {
		final HttpExchange exchange;
		final String method;
		final String host;
		final String path;
		final String body;
		/** Query and form fields, decoded, in order, for the OAuth signature. */
		final List<String[]> pairs = new ArrayList<String[]>();
		final Map<String, String> params = new HashMap<String, String>();
		Account user;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod().toUpperCase();
			host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			path = exchange.getRequestURI().getRawPath();
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			addPairs(exchange.getRequestURI().getRawQuery());
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				addPairs(body);
			}
		}

		private void addPairs(String encoded) {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String[] nv = { decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)) };
				pairs.add(nv);
				params.putIfAbsent(nv[0], nv[1]);
			}
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		String param(String name) {
			return params.get(name);
		}

		boolean has(String name) {
			String value = params.get(name);
			return value != null && !value.isEmpty();
		}

		int intParam(String name, int otherwise) {
			try {
				return has(name) ? Integer.parseInt(param(name)) : otherwise;
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}

		String cookie(String name) {
			String cookies = header("Cookie");
			if (cookies != null) {
				for (String cookie : cookies.split(";\\s*")) {
					if (cookie.startsWith(name + "=")) {
						return cookie.substring(name.length() + 1);
					}
				}
			}
			return null;
		}

		/** The asset host of this request's mode (app..., bank... → assets...). */
		String assetsHost() {
			return host.replaceFirst("^(app|bank)", "assets");
		}
	}

	/** An answer. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public PlatformServer() {
		try {
			String consts = new String(Files.readAllBytes(Paths.get(CONSTS)), StandardCharsets.UTF_8);
			Matcher key = Pattern.compile("ralnevanConKey\\s*=\\s*\"([^\"]*)\"").matcher(consts);
			Matcher secret = Pattern.compile("ralnevanSecret\\s*=\\s*\"([^\"]*)\"").matcher(consts);
			if (key.find() && secret.find()) {
				synchronized (PlatformServer.class) {
					CONSUMERS.put(key.group(1), secret.group(1));
				}
			}
		} catch (IOException e) {
			System.err.println("[platform stand-in] no consumer known: " + e);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Call call = new Call(exchange);
			synchronized (PlatformServer.class) {
				reply = route(call);
			}
		} catch (JSONException | RuntimeException e) {
			reply = error(400, "bad request: " + e.getMessage());
		}
		if (reply.cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Reply route(Call c) throws JSONException {
		switch (c.host.split("[.-]")[0]) {
		case "app":
			return social(c);
		case "bank":
			return PlatformBank.bank(c);
		case "assets":
			return PlatformWeb.asset(c);
		case "webview":
			return PlatformWeb.webview(c);
		default:
			return error(404, "unknown host " + c.host);
		}
	}

	// ---- the social host: http://<app host>/api/<app key>/... and /analytics/events

	private static Reply social(Call c) throws JSONException {
		if (c.path.equals("/analytics/events") && c.method.equals("POST")) {
			return PlatformWeb.analytics(c);
		}
		String[] parts = c.path.split("/");
		if (parts.length < 4 || !parts[1].equals("api")) {
			return error(404, "not found: " + c.path);
		}
		String denied = authenticate(c);
		if (denied != null) {
			return error(401, denied);
		}
		String[] s = new String[parts.length - 3];
		for (int i = 0; i < s.length; i++) {
			s[i] = decode(parts[i + 3]);
		}
		switch (s[0]) {
		case "users":
			return users(c, s);
		case "appdata":
			return appdata(c);
		case "blacklist":
			return blacklist(c, s);
		case "games":
			return games(c, s);
		case "leaderboards":
			return leaderboards(c, s);
		case "cpi":
			return cpi(c, s);
		case "ab":
			return variants(c);
		case "badges":
			return badges(c);
		default:
			return error(404, "not found: " + c.path);
		}
	}

	/**
	 * Finds the caller: a Bearer token, else the session cookie. An OAuth header must be signed
	 * with a known consumer. Answers why the request is refused, or null.
	 */
	static String authenticate(Call c) {
		String authorization = c.header("Authorization");
		c.user = userOfAccessToken(c.cookie(SESSION_COOKIE));
		if (authorization != null && authorization.startsWith("Bearer ")) {
			c.user = userOfAccessToken(authorization.substring(7).trim());
			return c.user == null ? "unknown or expired token" : null;
		}
		if (authorization != null && authorization.startsWith("OAuth ")) {
			return checkOAuth(c, authorization);
		}
		return "authorization required";
	}

	/** Checks an OAuth 1.0 header (RFC 5849), HMAC-SHA1 or PLAINTEXT; no token secrets are issued. */
	private static String checkOAuth(Call c, String authorization) {
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
		while (m.find()) {
			if (!m.group(1).equals("realm")) {
				oauth.put(m.group(1), decode(m.group(2)));
			}
		}
		String secret = CONSUMERS.get(oauth.get("oauth_consumer_key"));
		if (secret == null) {
			return "unknown consumer key";
		}
		String key = enc(secret) + "&";
		String signature = oauth.remove("oauth_signature");
		String expected;
		if ("PLAINTEXT".equals(oauth.get("oauth_signature_method"))) {
			expected = key;
		} else if ("HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
			List<String> normalized = new ArrayList<String>();
			List<String[]> all = new ArrayList<String[]>(c.pairs);
			for (Map.Entry<String, String> e : oauth.entrySet()) {
				all.add(new String[] { e.getKey(), e.getValue() });
			}
			for (String[] pair : all) {
				normalized.add(enc(pair[0]) + "=" + enc(pair[1]));
			}
			Collections.sort(normalized, (a, b) -> {
				int byName = a.substring(0, a.indexOf('=')).compareTo(b.substring(0, b.indexOf('=')));
				return byName != 0 ? byName : a.compareTo(b);
			});
			String base = c.method + "&" + enc("http://" + c.host + c.path) + "&" + enc(String.join("&", normalized));
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
				expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else {
			return "unsupported signature method";
		}
		return expected.equals(signature) ? null : "invalid OAuth signature";
	}

	private static Reply users(Call c, String[] s) throws JSONException {
		if (s.length == 1) {
			return c.method.equals("POST") ? newUser(c) : error(405, "method not allowed");
		}
		switch (s[1]) {
		case "login":
			return login(c);
		case "session":
			return c.method.equals("DELETE") ? logout(c) : loginWithToken(c);
		case "password_reset":
			Account owner = findUser(c.param("email"));
			return owner == null ? error(404, "no such user") : ok(new JSONObject().put("success", true));
		case "validate":
			return validate(c);
		case "authorize_token":
			return authorizeToken(c);
		case "device_users":
			int count = 0;
			for (Account a : users.values()) {
				count += a.devices.contains(c.param("device_id")) ? 1 : 0;
			}
			return ok(new JSONObject().put("count", count));
		case "profanity":
			return ok(new JSONObject().put("has_profanity", profane(c.param("text"))));
		case "@app":
			return sendNotification(c, s);
		default:
			break;
		}
		if (s.length == 2 && s[1].contains(",")) {
			JSONArray entry = new JSONArray();
			for (String id : s[1].split(",")) {
				Account a = user(c, id);
				if (a != null) {
					entry.put(fields(userJson(c, a, a == c.user), c.param("fields")));
				}
			}
			return ok(new JSONObject().put("totalResults", entry.length()).put("startIndex", 0)
					.put("itemsPerPage", entry.length()).put("entry", entry));
		}
		Account a = user(c, s[1]);
		if (a == null) {
			return error(c.user == null ? 401 : 404, c.user == null ? "login required" : "no such user");
		}
		String sub = s.length > 2 ? s[2] : "";
		if (sub.isEmpty() && c.method.equals("GET")) {
			return ok(fields(userJson(c, a, a == c.user), c.param("fields")));
		}
		if (sub.equals("friends")) {
			return friends(c, a);
		}
		if (a != c.user) {
			return error(403, "not your account");
		}
		switch (sub) {
		case "":
			return c.method.equals("PUT") ? updateUser(c, a) : error(405, "method not allowed");
		case "invites":
			return invite(c, a);
		case "avatar":
			// a badge chosen by its icon URL comes as a form field
			if (c.has("file")) {
				for (int i = 1; i <= BADGES + uploadedBadges.size(); i++) {
					String url = i <= BADGES ? PlatformWeb.badgeUrl(c.assetsHost(), String.valueOf(i)) : uploadedBadges.get(i - BADGES - 1);
					if (url.equals(c.param("file"))) {
						return text(200, String.valueOf(i));
					}
				}
				return error(404, "no such badge");
			}
			uploadedBadges.add(PlatformWeb.badgeUrl(c.assetsHost(), String.valueOf(BADGES + uploadedBadges.size() + 1)));
			return text(200, String.valueOf(BADGES + uploadedBadges.size()));
		case "rewards":
			return c.method.equals("POST") ? redeem(c, a) : ok(new JSONObject().put("campaigns",
					new JSONArray().put(campaign(a))));
		case "@self":
			if (!c.method.equals("GET")) {
				a.notify = c.method.equals("PUT");
			}
			return ok(new JSONObject().put("enabled", a.notify));
		default:
			return error(404, "not found: " + c.path);
		}
	}

	/** POST /users: a guest, a new user, a push device token, or a Facebook account check. */
	private static Reply newUser(Call c) throws JSONException {
		if (c.has("guest")) {
			Account a = account();
			a.grade = 1;
			do {
				a.nickname = "Guest" + (10000 + RANDOM.nextInt(90000));
			} while (findUser(a.nickname) != a);
			a.guestSecret = token();
			a.password = a.guestSecret;
			return session(c, a, a.guestSecret);
		}
		if (c.has("token") && c.has("provider")) {
			if (c.user == null) {
				return error(401, "login required");
			}
			c.user.pushTokens.add(c.param("provider") + ":" + c.param("token"));
			return ok(new JSONObject().put("success", true));
		}
		if (!c.has("password") && !c.has("gamertag")) {
			if (!c.has("social_type") || !c.has("email")) {
				return error(400, "missing fields");
			}
			// a social account's e-mail before a guest's upgrade: free, or another user's
			Account taken = findUser(c.param("email"));
			return taken != null && taken != c.user ? error(400, 106, "email address is taken")
					: ok(new JSONObject().put("success", true));
		}
		String problem = checkNewNames(c, null);
		if (problem != null) {
			return error(409, problem);
		}
		Account a = account();
		a.grade = 2;
		a.password = c.param("password");
		apply(c, a);
		link(c.param("social_type"), c.param("social_id"), a);
		return session(c, a, null);
	}

	private static Reply login(Call c) throws JSONException {
		if (c.has("social_type")) {
			Account a = users.get(socialAccounts.get(c.param("social_type") + ":" + c.param("social_id")));
			if (a == null) {
				return ok(new JSONObject().put("registration_required", true).put("code", 117)
						.put("message", "no user for this " + c.param("social_type") + " account").put("user", new JSONObject()));
			}
			return session(c, a, null);
		}
		Account a = findUser(c.param("username"));
		if (a == null || a.password == null || !a.password.equals(c.param("password"))) {
			return error(401, "invalid username or password");
		}
		return session(c, a, null);
	}

	private static Reply loginWithToken(Call c) throws JSONException {
		String authToken = c.param("auth_token");
		Account a = authToken == null ? null : users.get(authTokens.get(authToken));
		if (a == null) {
			return error(401, "unknown auth_token");
		}
		return session(c, a, authToken, null);
	}

	private static Reply logout(Call c) throws JSONException {
		String authToken = c.param("auth_token");
		if (authToken == null || authTokens.remove(authToken) == null) {
			return error(404, "unknown auth_token");
		}
		accessTokens.values().removeIf(authToken::equals);
		return ok(new JSONObject().put("success", true));
	}

	private static Reply session(Call c, Account a, String guestSecret) throws JSONException {
		return session(c, a, token(), guestSecret);
	}

	/** A session answer: the user, the auth token, a new OAuth 2 token, also set as the session cookie. */
	private static Reply session(Call c, Account a, String authToken, String guestSecret) throws JSONException {
		String accessToken = token();
		authTokens.put(authToken, a.id);
		accessTokens.put(accessToken, authToken);
		if (c.has("device_id")) {
			a.devices.add(c.param("device_id"));
		}
		JSONObject answer = new JSONObject().put("user", userJson(c, a, true)).put("auth_token", authToken)
				.put("oauth2_token", accessToken);
		if (guestSecret != null) {
			answer.put("guest_secret", guestSecret);
		}
		answer.put("system_messages", new JSONArray(a.messages));
		a.messages.clear();
		Reply reply = ok(answer);
		reply.cookie = SESSION_COOKIE + "=" + accessToken + "; Domain=" + c.host.substring(c.host.indexOf('.') + 1)
				+ "; Path=/";
		return reply;
	}

	private static Reply validate(Call c) throws JSONException {
		if (c.params.containsKey("email")) {
			String email = c.param("email");
			return ok(new JSONObject().put("valid", email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") && findUser(email) == null));
		}
		String gamertag = String.valueOf(c.param("gamertag"));
		if (gamertag.matches("\\w{3,20}") && findUser(gamertag) == null) {
			return ok(new JSONObject().put("valid", true));
		}
		JSONArray suggestions = new JSONArray();
		String stem = gamertag.replaceAll("\\W", "");
		stem = (stem + "___").substring(0, Math.min(Math.max(stem.length(), 3), 16));
		while (suggestions.length() < 3) {
			String suggestion = stem + (10 + RANDOM.nextInt(990));
			if (findUser(suggestion) == null) {
				suggestions.put(suggestion);
			}
		}
		return ok(new JSONObject().put("valid", false).put("suggestions", suggestions));
	}

	private static Reply authorizeToken(Call c) throws JSONException {
		if (c.user == null) {
			return error(401, "login required");
		}
		if (!c.has("oauth_token")) {
			return error(400, "oauth_token missing");
		}
		return ok(new JSONObject().put("oauth_verifier", token()));
	}

	/** PUT /users/{id}: profile, settings, guest upgrade, avatar, social account link. */
	private static Reply updateUser(Call c, Account a) throws JSONException {
		String problem = checkNewNames(c, a);
		if (problem != null) {
			return error(409, problem);
		}
		if (c.has("password")) {
			if (c.params.containsKey("password_confirmation") && !c.param("password").equals(c.param("password_confirmation"))) {
				return error(400, "password confirmation does not match");
			}
			a.password = c.param("password");
		}
		if (a.grade == 1 && c.has("gamertag") && (c.has("password") || c.has("social_account[social_id]"))) {
			a.grade = 2;
			a.guestSecret = null;
		}
		apply(c, a);
		link(c.param("social_account[social_type]"), c.param("social_account[social_id]"), a);
		return ok(userJson(c, a, true));
	}

	/** Why the gamertag or email of the request can't be taken by a, or null. */
	private static String checkNewNames(Call c, Account a) {
		if (c.has("gamertag")) {
			Account owner = findUser(c.param("gamertag"));
			if (!c.param("gamertag").matches("\\w{3,20}")) {
				return "invalid gamertag";
			}
			if (owner != null && owner != a) {
				return "gamertag is taken";
			}
		} else if (a == null) {
			return "gamertag missing";
		}
		Account owner = c.has("email") ? findUser(c.param("email")) : null;
		return owner != null && owner != a ? "email address is taken" : null;
	}

	private static void apply(Call c, Account a) {
		for (String key : PROFILE) {
			if (c.params.containsKey(key)) {
				a.profile.put(key, c.param(key));
			}
		}
		a.nickname = c.has("gamertag") ? c.param("gamertag") : a.nickname;
		String optIn = c.param("opt_in");
		if (optIn != null) {
			a.optIn = optIn.equals("1") || optIn.equalsIgnoreCase("true");
		}
	}

	private static void link(String type, String id, Account a) {
		if (type != null && id != null && !id.isEmpty()) {
			socialAccounts.put(type + ":" + id, a.id);
		}
	}

	private static Reply friends(Call c, Account a) throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>();
		String by = c.param("filterBy");
		for (String id : a.friends) {
			JSONObject friend = userJson(c, users.get(id), false);
			if (by == null || !"equals".equals(c.param("filterOp")) || String.valueOf(friend.opt(by)).equals(c.param("filterValue"))) {
				all.add(fields(friend, c.param("fields")));
			}
		}
		int count = c.intParam("count", 0); // 0 asks for all, as the friend picker's list does
		return ok(page(all, c.intParam("startIndex", 0), count > 0 ? count : all.size()));
	}

	/** POST /users/@me/invites, JSON {"recipient_id"} or {"email"}: a known user becomes a friend. */
	private static Reply invite(Call c, Account a) throws JSONException {
		JSONObject body = new JSONObject(c.body);
		Account friend = body.has("recipient_id") ? users.get(body.getString("recipient_id")) : findUser(body.optString("email"));
		if (friend == null && body.has("recipient_id")) {
			return error(404, "no such user");
		}
		if (friend == a) {
			return error(400, "cannot invite yourself");
		}
		if (friend != null) {
			a.friends.add(friend.id);
			friend.friends.add(a.id);
		}
		return ok(new JSONObject().put("success", true).put("friend", friend != null));
	}

	/** POST /users/@app/@all/{recipient}, form payload: a push to that user, who gets it on a device if they allow them. */
	private static Reply sendNotification(Call c, String[] s) throws JSONException {
		if (c.user == null) {
			return error(401, "login required");
		}
		Account recipient = s.length < 4 ? null : users.get(s[3]);
		if (recipient == null) {
			return error(404, "no such user");
		}
		JSONObject payload = new JSONObject(String.valueOf(c.param("payload")));
		if (payload.optString("message").isEmpty()) {
			return error(400, "message missing");
		}
		int devices = recipient.notify ? recipient.pushTokens.size() : 0;
		String id = String.valueOf(notifications.size() + 1);
		notifications.add(new JSONObject().put("id", id).put("sender", c.user.id).put("recipient", recipient.id).put("payload", payload));
		return ok(new JSONObject().put("id", id).put("devices", devices));
	}

	private static JSONObject campaign(Account a) throws JSONException {
		JSONArray codes = new JSONArray();
		for (String channel : new String[] { "global", "facebook" }) {
			codes.put(new JSONObject().put("channel", channel).put("code", "INV" + a.id).put("marketing_copy",
					"Play World of Monster with me! Enter my code INV" + a.id + " to get a welcome gift."));
		}
		return new JSONObject().put("uid", "invite").put("codes", codes);
	}

	/** POST /users/@me/rewards, form code: the inviter whose code it is, once per user. */
	private static Reply redeem(Call c, Account a) throws JSONException {
		String code = String.valueOf(c.param("code")).trim().toUpperCase();
		Account inviter = code.startsWith("INV") ? users.get(code.substring(3)) : null;
		if (inviter == null) {
			return error(404, "unknown code");
		}
		if (inviter == a) {
			return error(400, "this is your own code");
		}
		if (a.redeemedCode != null) {
			return error(409, "a code was already redeemed");
		}
		a.redeemedCode = code;
		inviter.redemptions++;
		a.friends.add(inviter.id);
		inviter.friends.add(a.id);
		inviter.messages.add(new JSONObject().put("title", "New friend").put("text", a.nickname + " joined with your code " + code + "."));
		return ok(new JSONObject().put("inviter", userJson(c, inviter, false)).put("redemptions", inviter.redemptions)
				.put("payload", "welcome_gift"));
	}

	private static Reply appdata(Call c) throws JSONException {
		if (c.user == null) {
			return error(401, "login required");
		}
		Map<String, String> data = c.user.appdata;
		List<String> keys = c.has("fields") ? Arrays.asList(c.param("fields").split(",")) : new ArrayList<String>(data.keySet());
		if (c.method.equals("POST")) {
			JSONObject values = new JSONObject(c.body);
			for (java.util.Iterator<String> it = values.keys(); it.hasNext();) {
				String key = it.next();
				data.put(key, values.getString(key));
			}
		} else if (c.method.equals("DELETE")) {
			data.keySet().removeAll(keys);
			return ok(new JSONObject());
		}
		JSONObject entries = new JSONObject();
		for (String key : keys) {
			entries.putOpt(key, data.get(key));
		}
		return ok(new JSONObject().put("entry", new JSONObject().put(c.user.id, entries)));
	}

	/**
	 * GET /blacklist/{id}[/{target}]; the user's own list also takes POST and DELETE of
	 * /blacklist/@me/{target}, as the profile pages send them.
	 */
	private static Reply blacklist(Call c, String[] s) throws JSONException {
		Account owner = s.length > 1 ? user(c, s[1]) : null;
		if (owner == null) {
			return error(404, "no such user");
		}
		String target = s.length > 2 ? s[2] : null;
		if (!c.method.equals("GET")) {
			if (owner != c.user || target == null || !users.containsKey(target)) {
				return error(owner != c.user ? 403 : 404, "cannot change this blacklist");
			}
			if (c.method.equals("POST")) {
				owner.blocked.add(target);
			} else {
				owner.blocked.remove(target);
			}
			return ok(new JSONObject());
		}
		if (target != null) {
			return ok(owner.blocked.contains(target) ? entry(owner, target) : new JSONObject());
		}
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (String id : owner.blocked) {
			all.add(entry(owner, id));
		}
		return ok(page(all, c.intParam("start", 0), c.intParam("count", all.size())));
	}

	private static JSONObject entry(Account owner, String target) throws JSONException {
		return new JSONObject().put("ownerId", owner.id).put("targetId", Long.parseLong(target));
	}

	private static Reply games(Call c, String[] s) throws JSONException {
		JSONArray all = new JSONArray();
		for (String[] game : GAMES) {
			JSONObject json = new JSONObject().put("id", game[0]).put("name", game[1])
					.put("icon_url", "http://" + c.assetsHost() + "/system/games/" + game[0] + ".png")
					.put("package_name", game[2]).put("samsung_apps_id", game[2]);
			// the app's own key (the path's) names the app's game, the first
			if (s.length > 1 && (s[1].equals(game[0]) || game == GAMES[0] && s[1].equals(c.path.split("/")[2]))) {
				return ok(new JSONObject().put("game", json));
			}
			all.put(json);
		}
		return s.length > 1 ? error(404, "no such game") : ok(new JSONObject().put("games", all));
	}

	private static Reply leaderboards(Call c, String[] s) throws JSONException {
		if (s.length == 1) {
			JSONArray all = new JSONArray();
			for (String[] board : LEADERBOARDS) {
				all.put(leaderboard(c, board));
			}
			return ok(new JSONObject().put("entry", all));
		}
		if (s.length == 2 && s[1].contains(",")) {
			JSONArray found = new JSONArray();
			for (String id : s[1].split(",")) {
				if (board(id) != null) {
					found.put(leaderboard(c, board(id)));
				}
			}
			return ok(new JSONObject().put("entry", found));
		}
		String[] board = board(s[1]);
		if (board == null) {
			return error(404, "no such leaderboard");
		}
		if (s.length == 2) {
			return ok(leaderboard(c, board));
		}
		boolean lowerIsBetter = Boolean.parseBoolean(board[3]);
		Map<String, JSONObject> boardScores = scores.computeIfAbsent(board[0], k -> new HashMap<String, JSONObject>());
		List<JSONObject> ranked = new ArrayList<JSONObject>(boardScores.values());
		ranked.sort((a, b) -> Double.compare(a.optDouble("value"), b.optDouble("value")) * (lowerIsBetter ? 1 : -1));
		String who = s.length > 3 ? s[3] : null;
		if (who == null || who.equals("@friends")) {
			List<JSONObject> shown = new ArrayList<JSONObject>();
			for (JSONObject score : ranked) {
				String owner = score.getString("userId");
				if (who == null || c.user != null && (owner.equals(c.user.id) || c.user.friends.contains(owner))) {
					shown.add(score(score, ranked, board));
				}
			}
			return ok(page(shown, c.intParam("startIndex", 0), c.intParam("count", shown.size())));
		}
		Account a = user(c, who);
		if (a == null) {
			return error(404, "no such user");
		}
		JSONObject mine = boardScores.get(a.id);
		if (c.method.equals("GET")) {
			return mine == null ? error(404, "no score") : ok(score(mine, ranked, board));
		}
		if (a != c.user) {
			return error(403, "not your score");
		}
		if (c.method.equals("DELETE")) {
			boardScores.remove(a.id);
			return ok(new JSONObject());
		}
		double value = new JSONObject(c.body).getDouble("value");
		if (mine == null || (lowerIsBetter ? value < mine.getDouble("value") : value > mine.getDouble("value"))) {
			mine = new JSONObject().put("userId", a.id).put("value", value).put("updated", now());
			boardScores.put(a.id, mine);
			ranked = new ArrayList<JSONObject>(boardScores.values());
			ranked.sort((x, y) -> Double.compare(x.optDouble("value"), y.optDouble("value")) * (lowerIsBetter ? 1 : -1));
		}
		JSONObject answer = score(mine, ranked, board);
		return ok(c.has("fields") ? fields(answer, c.param("fields")) : answer);
	}

	private static String[] board(String id) {
		for (String[] board : LEADERBOARDS) {
			if (board[0].equals(id)) {
				return board;
			}
		}
		return null;
	}

	private static JSONObject leaderboard(Call c, String[] board) throws JSONException {
		return new JSONObject().put("id", board[0]).put("appId", GAMES[0][0]).put("title", board[1]).put("unit", board[2])
				.put("scoreFormat", "integer").put("scorePrecision", 0)
				.put("iconUrl", "http://" + c.assetsHost() + "/system/leaderboards/" + board[0] + ".png")
				.put("allowLowerScore", false).put("reverse", Boolean.parseBoolean(board[3])).put("defaultScore", 0)
				.put("archived", false).put("published", "2024-01-01T00:00:00Z").put("updated", "2024-01-01T00:00:00Z");
	}

	private static JSONObject score(JSONObject score, List<JSONObject> ranked, String[] board) throws JSONException {
		return new JSONObject(score.toString()).put("rank", ranked.indexOf(score) + 1)
				.put("displayValue", (long) score.getDouble("value") + " " + board[2]);
	}

	private static Reply cpi(Call c, String[] s) throws JSONException {
		if (s.length > 1 && s[1].equals("products")) {
			JSONArray products = new JSONArray();
			for (String[] game : GAMES) {
				if (!game[0].equals(GAMES[0][0])) {
					products.put(new JSONObject().put("app_key", game[2]).put("name", game[1])
							.put("icon_url", "http://" + c.assetsHost() + "/system/games/" + game[0] + ".png")
							.put("details_url", "market://details?id=" + game[2]).put("tracking_url", "http://" + c.host
									+ c.path.substring(0, c.path.lastIndexOf('/')) + "/click?o=" + game[2] + "&cpitype=menu"));
				}
			}
			return new Reply(200, "application/json; charset=UTF-8", products.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (s.length > 1 && s[1].matches("display|click|dismiss")) {
			// the offer alert's accept button takes its label from the display answer
			JSONObject answer = new JSONObject().put("success", true).put(s[1], c.param("o"));
			return c.has("o") ? ok(s[1].equals("display") ? answer.put("accept", "Install") : answer) : error(400, "offer missing");
		}
		return error(404, "not found: " + c.path);
	}

	/** GET /ab/variants and /ab/service_variants: each experiment's variant, fixed per user. */
	private static Reply variants(Call c) throws JSONException {
		int bucket = c.user == null ? 0 : Math.floorMod(c.user.id.hashCode(), 2);
		JSONObject assigned = new JSONObject().put("welcome_page", bucket == 0 ? "A" : "B");
		return ok(new JSONObject().put("release_id", c.param("release_id")).put("ab", assigned).put("ralnevanBoot",
				new JSONObject(assigned.toString())));
	}

	private static Reply badges(Call c) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 1; i <= BADGES; i++) {
			list.put(new JSONObject().put("id", i).put("icon_url", PlatformWeb.badgeUrl(c.assetsHost(), String.valueOf(i))));
		}
		for (int i = 0; i < uploadedBadges.size(); i++) {
			list.put(new JSONObject().put("id", BADGES + i + 1).put("icon_url", uploadedBadges.get(i)));
		}
		return ok(new JSONObject().put("list", new JSONArray().put(new JSONObject().put("badges", list))));
	}

	// ---- helpers

	static Account account() {
		Account a = new Account(String.valueOf(nextUserId++));
		users.put(a.id, a);
		return a;
	}

	/** A user by id, "@me" being the caller. */
	static Account user(Call c, String id) {
		return "@me".equals(id) ? c.user : users.get(id);
	}

	/** The user with this gamertag, guest name or email (any case). */
	static Account findUser(String name) {
		for (Account a : users.values()) {
			for (String known : new String[] { a.profile.get("gamertag"), a.nickname, a.profile.get("email") }) {
				if (known != null && !known.isEmpty() && known.equalsIgnoreCase(name)) {
					return a;
				}
			}
		}
		return null;
	}

	static Account userOfAccessToken(String accessToken) {
		String authToken = accessToken == null ? null : accessTokens.get(accessToken);
		return authToken == null ? null : users.get(authTokens.get(authToken));
	}

	static JSONObject userJson(Call c, Account a, boolean own) throws JSONException {
		String badge = a.profile.getOrDefault("badge_id", "1");
		String thumbnail = PlatformWeb.badgeUrl(c.assetsHost(), badge.matches("\\d+") ? badge : "1");
		JSONObject json = new JSONObject().put("id", a.id).put("user_id", a.id).put("nickname", a.nickname)
				.put("displayName", a.nickname).put("thumbnailUrl", thumbnail).put("avatar_url", thumbnail).put("hasApp", true)
				.put("ageRestricted", false).put("grade", a.grade).put("badge_id", badge)
				.put("about_me", a.profile.getOrDefault("about_me", ""));
		for (int i = 0; own && i < PROFILE.length - 1; i++) {
			json.putOpt(PROFILE[i], a.profile.get(PROFILE[i]));
		}
		return own ? json.put("opt_in", a.optIn) : json;
	}

	/** Keeps the listed keys of a user or score, and its id. */
	private static JSONObject fields(JSONObject json, String fields) throws JSONException {
		if (fields == null || fields.isEmpty()) {
			return json;
		}
		List<String> keep = Arrays.asList(fields.split(","));
		JSONObject kept = new JSONObject();
		for (java.util.Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			if (keep.contains(key) || key.equals("id") || key.equals("userId")) {
				kept.put(key, json.get(key));
			}
		}
		return kept;
	}

	/** A page of a collection, startIndex counted from 0. */
	private static JSONObject page(List<JSONObject> all, int start, int count) throws JSONException {
		JSONArray entry = new JSONArray();
		for (int i = Math.max(start, 0); i < all.size() && entry.length() < count; i++) {
			entry.put(all.get(i));
		}
		return new JSONObject().put("startIndex", start).put("itemsPerPage", entry.length()).put("totalResults", all.size())
				.put("entry", entry);
	}

	private static boolean profane(String text) {
		for (String word : String.valueOf(text).toLowerCase().split("\\W+")) {
			if (Arrays.asList(PROFANITY).contains(word)) {
				return true;
			}
		}
		return false;
	}

	static String token() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			b.append(String.format("%02x", x & 0xff));
		}
		return b.toString();
	}

	static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Percent-encodes all but RFC 3986's unreserved characters, as OAuth does. */
	static String enc(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : String.valueOf(s).getBytes(StandardCharsets.UTF_8)) {
			char ch = (char) (x & 0xff);
			if (Character.isLetterOrDigit(ch) && ch < 128 || "-._~".indexOf(ch) >= 0) {
				b.append(ch);
			} else {
				b.append(String.format("%%%02X", x & 0xff));
			}
		}
		return b.toString();
	}

	static Reply ok(JSONObject json) {
		return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Reply error(int status, String description) {
		return error(status, status, description);
	}

	/** The error shape that the SDK reads: {"error": code, "error_description": text}. */
	static Reply error(int status, int code, String description) {
		try {
			Reply reply = ok(new JSONObject().put("error", code).put("error_description", description));
			return new Reply(status, reply.type, reply.body);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- for tests

	/** The analytics requests received, oldest first. */
	public static synchronized List<JSONObject> analyticsEvents() {
		return new ArrayList<JSONObject>(events);
	}

	/** The users, as each sees itself, in the order they were made. */
	public static synchronized List<JSONObject> users() throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (Account a : users.values()) {
			all.add(new JSONObject().put("id", a.id).put("nickname", a.nickname).put("gamertag", a.profile.get("gamertag"))
					.put("email", a.profile.get("email")).put("grade", a.grade).put("balance", a.balance).put("friends", new JSONArray(a.friends))
					.put("pushTokens", new JSONArray(a.pushTokens)).put("notify", a.notify));
		}
		return all;
	}

	/** The owner blocks the target, as the platform's profile pages do. */
	public static synchronized void block(String ownerId, String targetId) {
		users.get(ownerId).blocked.add(targetId);
	}

	/** The pushes sent, oldest first: id, sender, recipient, payload. */
	public static synchronized List<JSONObject> notifications() {
		return new ArrayList<JSONObject>(notifications);
	}

	/** Whether the server still knows this auth_token (login with it works, logout ends it). */
	public static synchronized boolean isSessionValid(String authToken) {
		return authTokens.containsKey(authToken);
	}

	/** Forgets every user, session, score, transaction and event. */
	public static synchronized void reset() {
		for (java.util.Collection<?> all : Arrays.asList(users.values(), authTokens.values(), accessTokens.values(),
				socialAccounts.values(), scores.values(), notifications, events, uploadedBadges)) {
			all.clear();
		}
		PlatformBank.reset();
		nextUserId = 1001;
	}
}
