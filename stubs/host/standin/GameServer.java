/*
 * STAND-IN for the game's own server, the host that res/raw/config names in
 * baseUrl. It answers the paths of that config: the navigator settings in the line format that
 * Prefs.loadWebSettings reads, the top and upgrade pages, the pages of the navigation buttons, the
 * shop (a new debit transaction on the platform stand-in for the page's script), and the auth
 * handshake of NaviBox (auth_url hands out an oauth_token for a sid, auth_callback checks the sig
 * that Util.signature makes). Only the settings below are fixed; the rest is computed from
 * each request, with the tokens it handed out and the handshakes that passed kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer implements HttpHandler {

	/** The key that Util.signature appends before hashing. */
	static final String SIGNATURE_KEY = "YOUR_SIGNATURE_KEY";

	/** Latest app version: an app below it is sent to the upgrade page. */
	static final String LATEST_VERSION = "1.0";

	/** Navigation buttons: name, drawable btnN (1..18 or more), bgpic_NAME, page path. */
	static final String[] BUTTONS = {
		"Home,1,hope,/index.php/mypage",
		"Quest,2,task,/index.php/quest",
		"Battle,3,battle,/index.php/battle",
		"Status,4,detail,/index.php/status",
		"Guild,5,wall,/index.php/guild",
		"More,more,none,/index.php/more",
	};

	/** The shop: a page for ?uid=&item= whose script hands a new debit transaction's id to jsInterface.startUseCoin. */
	static final String SHOP = "/index.php/shop";

	private final Properties config;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** How many handshakes each sid completed; tests read it through authorizations. */
	private static final Map<String, Integer> authorized = new ConcurrentHashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();

	public GameServer(Properties config) {
		this.config = config;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if (post) {
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String authUrl = config.getProperty("auth_url");
		if (path.equals(config.getProperty("navigator"))) {
			send(exchange, 200, "text/plain", navigator(params));
		} else if (path.equals(config.getProperty("topPage"))) {
			String sec = params.get("sec");
			boolean valid = sec != null && md5("syaw" + sec + "da" + sec).equals(params.get("tk"));
			send(exchange, valid ? 200 : 403, "text/html", valid ? top(params.get("uid")) : page("Forbidden", ""));
		} else if (path.equals(config.getProperty("upgradePage"))) {
			send(exchange, 200, "text/html", page("Upgrade", "<p>Version " + LATEST_VERSION + " is out; you have "
					+ params.get("v") + ".</p><a href=\"" + config.getProperty("outPage")
					+ "?open&url=market://details?id=com.ralnevan.ww.a1683.WorldOfMonster_Android\">Update</a>"));
		} else if (path.startsWith(authUrl + "/sid/")) {
			send(exchange, 200, "text/xml", post ? "method not valid" : token(path.substring(authUrl.length() + 5)));
		} else if (path.equals(config.getProperty("auth_callback"))) {
			String answer = post ? callback(params) : "method not valid";
			System.out.println("[game stand-in] auth_callback sid " + params.get("sid") + ": "
					+ (answer.contains("<key>sid</key>") ? "accepted" : "refused, " + answer.replaceAll("<[^>]*>", " ").trim()));
			send(exchange, 200, "text/xml", answer);
		} else if (path.equals(SHOP)) {
			String id = debit(params.get("uid"), params.get("item"));
			send(exchange, id == null ? 404 : 200, "text/html", page("Shop", id == null ? "<p>no such item</p>"
					: "<p>transaction " + id + "</p><script>jsInterface.startUseCoin('" + id + "');</script>"));
		} else if (button(path) != null) {
			String name = button(path)[0];
			String music = "Battle".equals(name) ? "musicbattleon" : "musicbgon";
			send(exchange, 200, "text/html", page(name, "<img src=\"/index.php" + config.getProperty("canShowNaviBar")
					+ "\"><img src=\"/index.php/musicctrl/" + music + "\"><p>uid " + params.get("uid") + "</p>"));
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private String navigator(Map<String, String> params) {
		String lang = params.get("lang");
		StringBuilder b = new StringBuilder("# navigator settings for uid ").append(params.get("uid")).append('\n');
		b.append("true\n").append(LATEST_VERSION).append("\ntrue\n");
		b.append(lang != null && lang.length() >= 2 ? lang.substring(0, 2).toLowerCase() : "none").append('\n');
		b.append("true\n");
		for (String button : BUTTONS) {
			b.append(button).append('\n');
		}
		return b.toString();
	}

	private String top(String uid) {
		String first = BUTTONS[0].split(",")[3];
		return page("Top", "<img src=\"/index.php" + config.getProperty("canNotShowNaviBar")
				+ "\"><img src=\"/index.php/musicctrl/musicbgon\"><p>Welcome, " + uid + "</p><a href=\""
				+ first + "?uid=" + uid + "\">Start</a>");
	}

	private static String debit(String uid, String item) {
		try {
			return PlatformBank.debit(uid, item);
		} catch (org.json.JSONException e) {
			return null;
		}
	}

	private String token(String sid) {
		if (sid.isEmpty()) {
			return "Parameters insufficiency";
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = hex(bytes);
		tokens.put(token, sid);
		return plist("oauth_token", token);
	}

	private String callback(Map<String, String> params) {
		String sig = params.remove("sig");
		for (String key : new String[] {"tm", "oauth_verifier", "oauth_token", "sid"}) {
			if (params.get(key) == null || params.get(key).isEmpty()) {
				return "Parameters insufficiency";
			}
		}
		SortedMap<String, String> sorted = new TreeMap<String, String>(params);
		StringBuilder serialized = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			serialized.append(serialized.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
		}
		if (!md5(serialized + SIGNATURE_KEY).equals(sig)) {
			return "signature not valid";
		}
		if (!params.get("sid").equals(tokens.remove(params.get("oauth_token")))) {
			return plist("error", "unknown oauth_token");
		}
		authorized.merge(params.get("sid"), 1, Integer::sum);
		return plist("sid", params.get("sid"));
	}

	private String[] button(String path) {
		for (String button : BUTTONS) {
			String[] parts = button.split(",");
			if (parts[3].equals(path)) {
				return parts;
			}
		}
		return null;
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static String plist(String key, String value) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>" + key
				+ "</key><string>" + value + "</string></dict></plist>";
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return params;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			b.append(String.format("%02x", x & 0xff));
		}
		return b.toString();
	}

	/** How many times sid passed auth_callback's check. */
	public static int authorizations(String sid) {
		return authorized.getOrDefault(sid, 0);
	}

	public static void reset() {
		authorized.clear();
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
