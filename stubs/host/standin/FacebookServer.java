/*
 * STAND-IN for Facebook (a sign-in service that can't be had here): the HTTPS
 * hosts that the Facebook SDK calls, on 127.0.0.1:443 (StandIns.java), with a few accounts of its
 * own. m.facebook.com serves the SDK's dialog pages (oauth, feed, apprequests): each page holds a
 * link per answer, and following one redirects to the dialog's redirect_uri with that answer, as
 * Facebook's pages do. graph.facebook.com answers Graph API v2.2 for the tokens that it gave: me,
 * me/friends, me/permissions (DELETE revokes the token), in single and batch requests; an unknown
 * or revoked token gets Graph's OAuth error (code 190), and what else the SDK sends on its own a
 * plain answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each request by Host: graph hosts go to graph, directly or once per entry through batch,
 * and the other hosts serve dialog pages and their answers. A dialog page files its query in
 * dialogs under a fresh number from ids. Following one of its links calls answer, which removes
 * that entry, so each page is answered once, and builds the redirect. The tokens map is shared:
 * answer adds a token for an oauth choice, graph looks tokens up and drops one on DELETE
 * me/permissions, and the feed and apprequests dialogs need a token from an earlier oauth answer.
 */
final class FacebookServer implements HttpHandler {

	/** The accounts: id, name, first name, last name, email. */
	static final String[][] ACCOUNTS = {
		{ "100001", "Ann Lee", "Ann", "Lee", "ann.lee@example.com" },
		{ "100002", "Bob Kim", "Bob", "Kim", "bob.kim@example.com" },
		{ "100003", "Cy Park", "Cy", "Park", "cy.park@example.com" },
	};
	/** Who is friends with whom: each pair both ways. */
	private static final String[][] FRIENDS = { { "100001", "100002" }, { "100001", "100003" } };
	/**
	 * Tokens never lapse in this stub: graph checks only that a token is in tokens, until DELETE
	 * me/permissions removes it, while Facebook refuses a token once it expires.
	 */
	private static final long EXPIRES_IN = 60L * 24 * 3600;

	/** The tokens given, each to its account with the scopes granted. */
	private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
	/** The dialogs shown, by their number: their parameters. */
	private final Map<String, Map<String, String>> dialogs = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger(1);
	private final SecureRandom random = new SecureRandom();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		Map<String, String> params = params(exchange);
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+/", "/");
		int status = 200;
		String type = "application/json; charset=UTF-8";
		String body;
		try {
			if (host.startsWith("graph.")) {
				String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
				if (params.containsKey("batch")) {
					body = batch(new JSONArray(params.get("batch")), params.get("access_token")).toString();
				} else {
					JSONObject answer = graph(method, path, params);
					status = answer.has("error") ? 400 : 200;
					body = answer.toString();
				}
			} else if (path.startsWith("/dialog/") && path.endsWith("/answer")) {
				exchange.getResponseHeaders().set("Location", answer(path.split("/")[2], params));
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			} else if (path.startsWith("/dialog/")) {
				type = "text/html; charset=UTF-8";
				body = dialog(path.substring("/dialog/".length()), params);
			} else {
				status = 404;
				body = new JSONObject().put("error", "not found: " + path).toString();
			}
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = "{\"error\":{\"message\":\"" + e.getMessage() + "\",\"type\":\"GraphMethodException\",\"code\":100}}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- Graph

	private JSONArray batch(JSONArray requests, String token) throws JSONException {
		JSONArray answers = new JSONArray();
		for (int i = 0; i < requests.length(); i++) {
			JSONObject request = requests.getJSONObject(i);
			String[] url = request.getString("relative_url").split("\\?", 2);
			Map<String, String> params = new HashMap<>();
			if (token != null) {
				params.put("access_token", token);
			}
			decode(url.length > 1 ? url[1] : "", params);
			decode(request.optString("body", ""), params);
			JSONObject answer = graph(request.optString("method", "GET").toUpperCase(),
					("/" + url[0]).replaceFirst("^/+(v\\d+\\.\\d+/)?", "/"), params);
			answers.put(new JSONObject().put("code", answer.has("error") ? 400 : 200)
					.put("headers", new JSONArray()).put("body", answer.toString()));
		}
		return answers;
	}

	private JSONObject graph(String method, String path, Map<String, String> params) throws JSONException {
		if (!path.startsWith("/me")) {
			// what the SDK sends on its own: app settings, app events, install reports
			return method.equals("GET") ? new JSONObject().put("id", path.substring(1).split("/")[0]) : new JSONObject().put("success", true);
		}
		String[] grant = tokens.get(String.valueOf(params.get("access_token")));
		if (grant == null) {
			return new JSONObject().put("error", new JSONObject().put("message", "Error validating access token: The session is invalid.")
					.put("type", "OAuthException").put("code", 190));
		}
		String[] account = account(grant[0]);
		switch (path) {
		case "/me":
			return user(account, params.containsKey("fields") ? params.get("fields") : "id,name");
		case "/me/friends":
			JSONArray friends = new JSONArray();
			for (String friend : friends(account[0])) {
				friends.put(user(account(friend), params.containsKey("fields") ? params.get("fields") : "id,name"));
			}
			// Every pair in FRIENDS is listed and total_count equals the list's length here. Graph
			// since v2.0 lists only friends who use the app, and its total_count counts all
			// friends.
			return new JSONObject().put("data", friends).put("summary", new JSONObject().put("total_count", friends.length()));
		case "/me/permissions":
			if (method.equals("DELETE")) {
				tokens.remove(params.get("access_token"));
				return new JSONObject().put("success", true);
			}
			JSONArray permissions = new JSONArray();
			for (String scope : grant[1].split(",")) {
				permissions.put(new JSONObject().put("permission", scope).put("status", "granted"));
			}
			return new JSONObject().put("data", permissions);
		default:
			return new JSONObject().put("error", new JSONObject().put("message", "Unknown path components: " + path)
					.put("type", "OAuthException").put("code", 2500));
		}
	}

	private static JSONObject user(String[] account, String fields) throws JSONException {
		JSONObject user = new JSONObject().put("id", account[0]);
		for (String field : fields.split("\\s*,\\s*")) {
			// Any field other than these and picture, link or locale is dropped here without an
			// error, where Graph answers an unknown field with an error.
			int at = Arrays.asList("name", "first_name", "last_name", "email").indexOf(field);
			if (at >= 0) {
				user.put(field, account[at + 1]);
			} else if (field.equals("picture")) {
				user.put("picture", new JSONObject().put("data", new JSONObject().put("is_silhouette", true)
						.put("url", "https://graph.facebook.com/" + account[0] + "/picture")));
			} else if (field.equals("link")) {
				user.put("link", "https://www.facebook.com/app_scoped_user_id/" + account[0] + "/");
			} else if (field.equals("locale")) {
				user.put("locale", "en_US");
			}
		}
		return user;
	}

	private static String[] account(String id) {
		for (String[] account : ACCOUNTS) {
			if (account[0].equals(id)) {
				return account;
			}
		}
		return null;
	}

	private static List<String> friends(String id) {
		List<String> friends = new ArrayList<>();
		for (String[] pair : FRIENDS) {
			if (pair[0].equals(id) || pair[1].equals(id)) {
				friends.add(pair[0].equals(id) ? pair[1] : pair[0]);
			}
		}
		return friends;
	}

	// ---- dialogs

	/** The dialog's page: what it asks, then a link per answer. */
	private String dialog(String kind, Map<String, String> params) {
		String number = String.valueOf(ids.getAndIncrement());
		dialogs.put(number, params);
		String link = "https://m.facebook.com/v2.2/dialog/" + kind + "/answer?display=touch&dialog=" + number;
		String[] grant = tokens.get(String.valueOf(params.get("access_token")));
		StringBuilder page = new StringBuilder();
		if (kind.equals("oauth")) {
			page.append("<p>Log in to the app ").append(params.get("client_id")).append(". It asks for: ")
					.append(params.getOrDefault("scope", "public_profile")).append("</p>");
			// Each account is a link that logs in at once with no password, and answer then grants
			// every scope asked for. Facebook asks for credentials and lets the user decline
			// scopes.
			for (String[] account : ACCOUNTS) {
				page.append("<p><a href=\"").append(link).append("&account=").append(account[0]).append("\">")
						.append(account[1]).append("</a></p>");
			}
		} else if (grant == null) {
			page.append("<p>Error validating access token: The session is invalid.</p>");
		} else if (kind.equals("feed")) {
			page.append("<p>").append(account(grant[0])[1]).append(" shares: ").append(params.get("name")).append(" ")
					.append(params.get("link")).append("</p><p><a href=\"").append(link).append("&share=1\">Share</a></p>");
		} else if (kind.equals("apprequests")) {
			page.append("<p>").append(account(grant[0])[1]).append(" sends: ").append(params.get("message")).append(" to ")
					.append(String.join(", ", recipients(grant[0], params))).append("</p><p><a href=\"").append(link)
					.append("&send=1\">Send</a></p>");
		}
		page.append("<p><a href=\"").append(link).append("\">Cancel</a></p>");
		return "<html><head><title>Facebook</title></head><body>" + page + "</body></html>";
	}

	/** Where the dialog's answer goes: its redirect_uri with the answer's values. */
	private String answer(String kind, Map<String, String> params) {
		Map<String, String> dialog = dialogs.remove(String.valueOf(params.get("dialog")));
		if (dialog == null) {
			return "fbconnect://success?error_code=100&error_message=" + encode("This dialog is no longer open.");
		}
		String redirect = dialog.getOrDefault("redirect_uri", "fbconnect://success");
		String[] grant = tokens.get(String.valueOf(dialog.get("access_token")));
		if (kind.equals("oauth") && account(String.valueOf(params.get("account"))) != null) {
			String scopes = String.join(",", new LinkedHashSet<>(Arrays.asList(
					("public_profile," + dialog.getOrDefault("scope", "")).split(","))));
			byte[] secret = new byte[24];
			random.nextBytes(secret);
			String token = "EAAT" + new BigInteger(1, secret).toString(36);
			tokens.put(token, new String[] { params.get("account"), scopes.replaceFirst(",$", "") });
			return redirect + "#access_token=" + token + "&expires_in=" + EXPIRES_IN + "&granted_scopes=" + encode(tokens.get(token)[1]);
		} else if (kind.equals("oauth")) {
			return redirect + "?error=access_denied&error_reason=user_denied&error_description=" + encode("Permissions error");
		} else if (grant == null) {
			return redirect + "?error_code=190&error_message=" + encode("Error validating access token: The session is invalid.");
		} else if (params.containsKey("share")) {
			return redirect + "?post_id=" + grant[0] + "_" + ids.getAndIncrement();
		} else if (params.containsKey("send")) {
			StringBuilder to = new StringBuilder(redirect + "?request=" + (9000 + ids.getAndIncrement()));
			List<String> recipients = recipients(grant[0], dialog);
			for (int i = 0; i < recipients.size(); i++) {
				to.append("&to%5B").append(i).append("%5D=").append(recipients.get(i));
			}
			return to.toString();
		}
		return redirect + "?error_code=4201&error_message=" + encode("User canceled the Dialog flow");
	}

	/** The ids that a request dialog was given, else the account's friends. */
	private static List<String> recipients(String account, Map<String, String> dialog) {
		String to = dialog.get("to");
		return to == null || to.isEmpty() ? friends(account) : Arrays.asList(to.split(","));
	}

	// ---- requests

	/** The query's and the form body's parameters (url-encoded or multipart, gzipped or not). */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		decode(exchange.getRequestURI().getRawQuery(), params);
		InputStream in = exchange.getRequestBody();
		byte[] raw = in.readAllBytes();
		if (raw.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
		}
		String body = new String(raw, StandardCharsets.UTF_8);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			String boundary = type.replaceFirst(".*boundary=", "");
			for (String part : body.split("--" + Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (split > 0 && name.find() && name.start() < split) {
					params.put(name.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
				}
			}
		} else {
			decode(body, params);
		}
		return params;
	}

	private static void decode(String encoded, Map<String, String> params) {
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] nv = pair.split("=", 2);
			params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
