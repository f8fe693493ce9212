/*
 * STAND-IN for the platform server's web parts (see PlatformServer, which routes them here): the
 * webview host (sitemap.json with the experiences that the SDK opens, a plain page for each, and the
 * RalnevanWeb page), the assets host (a plain one-colour PNG for each image path, its colour taken
 * from the path) and the analytics events that the social host receives (kept, one line printed
 * for each, so that a person running the app sees them arrive).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlatformWeb {

	/** The experiences that the SDK asks the sitemap for. */
	static final String[] EXPERIENCES = { "Registration", "UpgradeUser", "GamesList", "CurrentUserProfile",
			"OtherUserProfile", "AccountSettings", "RalnevanPlayerInviter", "FacebookPlayerInviter", "BalanceWarning" };

	private PlatformWeb() {
	}

	static PlatformServer.Reply webview(PlatformServer.Call c) throws JSONException {
		String[] s = c.path.substring(1).split("/");
		if (s.length == 4 && s[0].equals("android") && s[1].equals("4")) {
			String base = "http://" + c.host + "/android/4/" + s[2] + "/";
			if (s[3].equals("sitemap.json")) {
				JSONObject experiences = new JSONObject();
				JSONObject index = new JSONObject();
				for (String name : EXPERIENCES) {
					experiences.put(name, new JSONObject().put("presentationMode", "FullScreen")
							.put("tabs", new JSONObject().put(name, new JSONObject().put("indexKey", name).put("preload", false)))
							.put("tabOrder", new JSONArray().put(name)));
					index.put(name, new JSONObject().put("android", new JSONObject().put("url", base + name + ".html")
							.put("disableCaching", false)));
				}
				return PlatformServer.ok(new JSONObject().put("experiences", experiences).put("index", index));
			}
			String name = s[3].replaceFirst("\\.html$", "");
			if (s[3].endsWith(".html") && Arrays.asList(EXPERIENCES).contains(name)) {
				return html(name, "<p>Language " + s[2] + "</p>");
			}
		}
		if (c.path.equals("/RalnevanWeb")) {
			return html("RalnevanWeb " + c.param("action"), "<a href=\"ngcore://getAppInformation/2\">App</a> <a href=\"ngcore://getAuthentication/3\">Account</a> "
					+ "<a href=\"ngcore://closeWebView/1?status=ok\">Close</a>");
		}
		return PlatformServer.error(404, "not found: " + c.path);
	}

	private static PlatformServer.Reply html(String title, String body) {
		return new PlatformServer.Reply(200, "text/html; charset=UTF-8", ("<html><head><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static String badgeUrl(String assetsHost, String id) {
		String padded = String.format("%09d", Long.parseLong(id));
		return "http://" + assetsHost + "/system/badges/icons/" + padded.substring(0, 3) + "/" + padded.substring(3, 6) + "/"
				+ padded.substring(6) + "/small/" + id + ".png";
	}

	static PlatformServer.Reply asset(PlatformServer.Call c) {
		if (!c.path.endsWith(".png")) {
			return PlatformServer.error(404, "not found: " + c.path);
		}
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int colour = 0x303030 | (c.path.hashCode() & 0xcfcfcf);
		for (int i = 0; i < 48 * 48; i++) {
			image.setRGB(i % 48, i / 48, colour);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new PlatformServer.Reply(200, "image/png", png.toByteArray());
	}

	/** POST /analytics/events on the social host: one event, kept and logged. */
	static PlatformServer.Reply analytics(PlatformServer.Call c) throws JSONException {
		JSONObject request = new JSONObject(c.body);
		JSONObject event = request.optJSONObject("event");
		PlatformServer.events.add(request);
		System.out.println("[platform stand-in] analytics " + request.optString("session") + " #" + request.optInt("seq")
				+ ": " + (event == null ? "no event" : event.optString("evid") + " (" + event.optString("evcl") + ")")
				+ (request.has("userId") ? " user " + request.opt("userId") : ""));
		return PlatformServer.ok(new JSONObject());
	}
}
