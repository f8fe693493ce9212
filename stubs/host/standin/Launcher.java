/*
 * STAND-IN host: runs the app in Robolectric as a device would, with the
 * stand-in servers up, from the activity that the manifest makes MAIN/LAUNCHER, starting the
 * activities and services that the app starts, then reads commands from stdin that do only what the
 * device, the user's finger and the pages' scripts do:
 *   screen                         foreground activity's views, shown dialogs, last toast, WebView URLs,
 *                                  the sound that plays, the status bar's notifications
 *   click <text|id-name|class> [#n] tap a shown view (an unnamed image button by the class name that screen prints;
 *                                  #n the n-th of equal views in screen order),
 *                                  else a notification in the status bar by its text
 *   type <id-name> <text>          type into a field
 *   back                           press the back key
 *   load <url>                     let the page at url load in the WebView holding it (else follow a link in
 *                                  the WebView whose page holds it, else in the shown one), following a
 *                                  server's redirect as a link
 *   js <name>.<method> [args...]   a page's script calls a method of JavaScript interface name
 *   push <json>                    a push message arrives
 *   broadcast <action> [key=value...]
 *   wait <ms>                      let time pass
 *   quit
 * Where Robolectric differs from a device in what the app meets, the Device* shadows below do what
 * the device does. A WebView in a hidden dialog still loads the page it was given: screen names its URL.
 * Not a test (surefire runs no class of this name): README.md gives the command that starts it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.billing.iab.service.InAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {Launcher.DeviceContextImpl.class, Launcher.DeviceWebView.class, Launcher.DeviceMediaPlayer.class,
		Launcher.DeviceTabHost.class, Launcher.DeviceTabSpec.class, Launcher.DeviceTabActivity.class, Launcher.DeviceLocalActivityManager.class})
public class Launcher {

	/** As on a device, starting a player that was given no sound is an error of that player, not a crash; the user hears what plays. */
	@Implements(MediaPlayer.class)
	public static class DeviceMediaPlayer extends ShadowMediaPlayer {
		static final Set<DeviceMediaPlayer> STARTED = Collections.newSetFromMap(new WeakHashMap<>());

		@Override
		@Implementation
		protected void start() {
			if (getState() == State.IDLE) {
				setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
			}
			super.start();
			STARTED.add(this);
		}
	}

	/** As on a device, a javascript: URL runs in the page that the WebView holds and leaves its URL as it was; the host sees the script. */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		@Override
		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			if (url.startsWith("javascript:")) {
				System.out.println("script: " + url.substring("javascript:".length()));
			} else {
				super.loadUrl(url, headers);
			}
		}
	}

	/** As on a device, an app that targets SDK 20 or lower may start a service by an implicit intent. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class DeviceContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(intent);
			}
		}
	}

	/** As on a device, a tab host shows each tab's indicator in its tab widget and its content in the frame (no fake of its own). */
	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	/** As on a device, a tab's spec holds its indicator and content for the tab host. */
	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}

	/** As on a device, a tab activity sets up the tab host of its content with its activity manager. */
	@Implements(TabActivity.class)
	public static class DeviceTabActivity extends ShadowActivity {
	}

	/** As on a device, a tab's activity runs inside its activity group: the group is its parent and takes it through its own lifecycle. */
	@Implements(LocalActivityManager.class)
	public static class DeviceLocalActivityManager {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private String current;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ReflectiveOperationException {
			ActivityController<? extends Activity> shown = children.get(current);
			ActivityController<? extends Activity> child = children.get(id);
			if (shown != null && shown != child && resumed) {
				shown.pause();
			}
			if (child == null) {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				Field parent = LocalActivityManager.class.getDeclaredField("mParent");
				parent.setAccessible(true);
				shadowOf(child.get()).setParent((Activity) parent.get(real));
				children.put(id, child.create().start().postCreate(null));
			}
			if (shown != child && resumed) {
				child.resume();
			}
			current = id;
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : children.get(current).get();
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) {
				children.get(current).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && current != null) {
				children.get(current).pause();
			}
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
		}
	}

	private static final long STEP = 100;
	private static final Pattern SRC = Pattern.compile("\\ssrc\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern HREF = Pattern.compile("<a\\s[^>]*href\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern NTH = Pattern.compile("(.*) #(\\d+)");

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private final Map<Activity, Integer> requestCodes = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<WebView, Integer> backs = new WeakHashMap<>();
	/** The links of the page that each WebView holds: a link loads in the WebView whose page holds it. */
	private final Map<WebView, List<String>> links = new WeakHashMap<>();
	private Application app;
	private int startId;

	/**
	 * The device's HTTPS client: Android's HttpURLConnection is OkHttp's, which sends a request body
	 * only for a method that has one (the JVM's own fails a GET that was given a chunked streaming
	 * mode, as the Facebook SDK gives each request). Once per JVM.
	 */
	public static synchronized void deviceHttps() {
		try {
			OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? okHttp.createURLStreamHandler(protocol) : null);
		} catch (Error alreadySet) {
			// an earlier class loader of this JVM set it
		}
	}

	@Test
	public void run() throws Exception {
		StandIns.start();
		deviceHttps();
		// the device plays whatever sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app = RuntimeEnvironment.getApplication();
		// the device has the app store's billing service installed: binding to it connects
		Intent billing = new Intent(InAppBillingService.BIND_ACTION);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InAppBillingService.class),
				Robolectric.buildService(InAppBillingService.class, billing).create().get().onBind(billing));
		// the device granted the manifest's permissions at install, as it does for an app that targets SDK 16
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		command("wait", "0");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			String[] words = line.trim().split("\\s+", 2);
			if (!words[0].isEmpty()) {
				command(words[0], words.length > 1 ? words[1] : "");
			}
		}
		if (!activities.isEmpty()) {
			activities.peek().pause().stop();
		}
		while (!activities.isEmpty()) {
			activities.pop().destroy();
		}
		StandIns.stop();
	}

	private void command(String name, String rest) {
		String[] two = rest.split("\\s+", 2);
		String second = two.length > 1 ? two[1] : "";
		try {
			switch (name) {
			case "screen": screen(); break;
			case "click": click(rest); break;
			case "type": type(two[0], second); break;
			case "back": back(); break;
			case "load": load(rest); break;
			case "js": js(two[0], second); break;
			case "push": push(rest); break;
			case "broadcast": broadcast(two[0], second); break;
			case "wait": break;
			default: System.out.println("commands: screen, click, type, back, load, js, push, broadcast, wait, quit");
			}
			pass(name.equals("wait") ? Long.parseLong(rest) : 0);
		} catch (Throwable t) {
			System.out.println("error: " + t);
			t.printStackTrace(System.out);
		}
	}

	/** Lets time pass, real time for background threads and the same on the main looper's clock. */
	private void pass(long ms) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		pump();
		int quiet = 0;
		for (long t = 0; (t < ms || quiet < 5) && t < ms + 10000; t += STEP) {
			Thread.sleep(STEP);
			boolean busy = !main.isIdle();
			main.idleFor(Duration.ofMillis(STEP));
			busy |= pump();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Does what the device does with the activities and services that the app started or finished. */
	private boolean pump() throws Exception {
		boolean busy = false;
		for (ShadowActivity.IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; busy = true) {
			startActivity(started.intent, started.requestCode);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
				System.out.println("outside app: " + intent.toUri(Intent.URI_INTENT_SCHEME));
				continue;
			}
			ServiceController<? extends Service> service = services.get(info.serviceInfo.name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create();
				services.put(info.serviceInfo.name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
			if (controller.get().isFinishing()) {
				finishActivity(controller);
				busy = true;
			}
		}
		return busy;
	}

	private void startActivity(Intent intent, int requestCode) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
			System.out.println("outside app: " + intent.toUri(Intent.URI_INTENT_SCHEME));
			return;
		}
		ActivityController<? extends Activity> below = activities.peek();
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
		activities.push(controller);
		requestCodes.put(controller.get(), requestCode);
		if (below != null && requestCode >= 0) { // as on a device, an activity started for a result knows its caller
			shadowOf(controller.get()).setCallingActivity(below.get().getComponentName());
		}
		controller.setup();
		if (below != null) {
			below.stop();
		}
	}

	private void finishActivity(ActivityController<? extends Activity> controller) {
		boolean top = controller == activities.peek();
		activities.remove(controller);
		Activity done = controller.get();
		Integer requestCode = requestCodes.remove(done);
		if (top) {
			controller.pause();
			ActivityController<? extends Activity> below = activities.peek();
			if (below != null) {
				below.restart();
				if (requestCode != null && requestCode >= 0) {
					shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
				below.resume();
			}
			controller.stop();
		}
		controller.destroy();
	}

	/** The windows on the screen, the topmost last: the foreground activity, then its shown dialogs. */
	private List<View> windows() {
		List<View> windows = new ArrayList<>();
		if (!activities.isEmpty()) {
			windows.add(activities.peek().get().findViewById(android.R.id.content));
		}
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialogs.remove(dialog);
			dialogs.add(dialog);
		}
		for (Dialog dialog : dialogs) {
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().findViewById(android.R.id.content));
			}
		}
		return windows;
	}

	private void screen() {
		System.out.println("activity: " + (activities.isEmpty() ? "none" : activities.peek().get().getComponentName().getClassName()));
		List<View> windows = windows();
		for (int i = 0; i < windows.size(); i++) {
			if (i > 0) {
				System.out.println("dialog:");
			}
			print(windows.get(i), "  ");
		}
		List<WebView> shown = webViews();
		for (WebView view : allWebViews()) {
			if (!shown.contains(view)) {
				System.out.println("hidden WebView url=" + view.getUrl());
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast().replace("\n", "\\n"));
		}
		for (DeviceMediaPlayer player : DeviceMediaPlayer.STARTED) {
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				int id = player.getSourceResId();
				System.out.println("sound: " + (id != 0 ? app.getResources().getResourceTypeName(id) + "/"
						+ app.getResources().getResourceEntryName(id) : player.getDataSource()));
			}
		}
		for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("notification: " + notification.tickerText);
		}
	}

	private void print(View view, String indent) {
		String name = view.getClass().getName();
		StringBuilder line = new StringBuilder(indent).append(name.substring(name.lastIndexOf('.') + 1));
		if (id(view) != null) {
			line.append(" #").append(id(view));
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
		}
		if (view instanceof WebView) {
			line.append(" url=").append(((WebView) view).getUrl());
		}
		if (view.getVisibility() != View.VISIBLE) {
			line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static String id(View view) {
		if (view.getId() == View.NO_ID) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return Integer.toHexString(view.getId());
		}
	}

	/** The n-th shown view (target "<name> #n", else the first) in the topmost window, in screen order, whose text, id name or class name is name. */
	private View find(String target) {
		View found = shown(target);
		if (found == null) {
			System.out.println("not on the screen: " + target);
		}
		return found;
	}

	private View shown(String target) {
		List<View> windows = windows();
		Matcher nth = NTH.matcher(target);
		boolean numbered = nth.matches();
		return windows.isEmpty() ? null : find(windows.get(windows.size() - 1), numbered ? nth.group(1) : target,
				new int[] {numbered ? Integer.parseInt(nth.group(2)) : 1});
	}

	private static View find(View view, String target, int[] left) {
		if (!view.isShown()) {
			return null;
		}
		if ((target.equals(id(view)) || view instanceof TextView && target.equals(((TextView) view).getText().toString())
				|| target.equals(view.getClass().getSimpleName())) && --left[0] == 0) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), target, left);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void click(String target) throws PendingIntent.CanceledException {
		boolean onScreen = shown(target) != null;
		NotificationManager bar = app.getSystemService(NotificationManager.class);
		for (StatusBarNotification shown : onScreen ? new StatusBarNotification[0] : bar.getActiveNotifications()) {
			Notification notification = shown.getNotification();
			if (target.equals(String.valueOf(notification.tickerText))) {
				if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					bar.cancel(shown.getTag(), shown.getId());
				}
				notification.contentIntent.send();
				return;
			}
		}
		for (View view = find(target); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view.isClickable()) {
				if (view.isEnabled()) {
					view.performClick();
				}
				return;
			}
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
		}
	}

	private void type(String target, String text) {
		View view = find(target);
		if (view instanceof EditText) {
			view.requestFocus();
			((EditText) view).setText(text);
		}
	}

	private void back() {
		List<View> windows = windows();
		Dialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			dialog = shown.isShowing() ? shown : dialog;
		}
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (dialog != null) {
				dialog.dispatchKeyEvent(key);
			} else if (!windows.isEmpty()) {
				activities.peek().get().dispatchKeyEvent(key);
			}
		}
	}

	private List<WebView> webViews() {
		List<WebView> found = new ArrayList<>();
		for (View window : windows()) {
			collect(window, found);
		}
		return found;
	}

	/** The WebViews in the app's windows, the shown ones first, then those in hidden dialogs, which load pages all the same. */
	private List<WebView> allWebViews() {
		List<WebView> found = webViews();
		for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
			if (!dialog.isShowing() && dialog.getWindow().getDecorView().isAttachedToWindow()) {
				collect(dialog.getWindow().getDecorView(), found);
			}
		}
		return found;
	}

	private static void collect(View view, List<WebView> found) {
		if (view instanceof WebView) {
			found.add((WebView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), found);
		}
	}

	/** The page at url loads in the WebView that holds it; else a link to it is followed in the WebView whose page holds it, else in the shown one. */
	private void load(String url) {
		WebView view = null;
		List<WebView> webViews = webViews();
		for (WebView webView : allWebViews()) {
			view = view == null && url.equals(webView.getUrl()) ? webView : view;
		}
		boolean link = view == null;
		for (WebView webView : allWebViews()) {
			view = view == null && links.containsKey(webView) && links.get(webView).contains(url) ? webView : view;
		}
		for (int i = webViews.size() - 1; view == null && i >= 0; i--) {
			view = webViews.get(i).isShown() ? webViews.get(i) : null;
		}
		if (view == null) {
			System.out.println("no WebView on the screen");
			return;
		}
		navigate(view, url, link);
	}

	/** The page at url loads in the view (a link first goes through the override check); a server's redirect is followed as a link. */
	private void navigate(WebView view, String url, boolean link) {
		ShadowWebView shadow = shadowOf(view);
		WebViewClient client = shadow.getWebViewClient() != null ? shadow.getWebViewClient() : new WebViewClient();
		WebChromeClient chrome = shadow.getWebChromeClient() != null ? shadow.getWebChromeClient() : new WebChromeClient();
		if (link) {
			if (client.shouldOverrideUrlLoading(view, url)) {
				return;
			}
			view.loadUrl(url);
		}
		if (url.startsWith("javascript:")) {
			return;
		}
		String body = "";
		int error = 0;
		try {
			if (url.startsWith("http:") || url.startsWith("https:")) {
				HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
				http.setInstanceFollowRedirects(false);
				int status = http.getResponseCode();
				if (status / 100 == 3 && http.getHeaderField("Location") != null) {
					System.out.println("page " + url + ": HTTP " + status + " to " + http.getHeaderField("Location"));
					navigate(view, URI.create(url).resolve(http.getHeaderField("Location")).toString(), true);
					return;
				}
				InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
				body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("page " + url + ": HTTP " + status);
			}
		} catch (UnknownHostException e) {
			error = WebViewClient.ERROR_HOST_LOOKUP;
		} catch (ConnectException e) {
			error = WebViewClient.ERROR_CONNECT;
		} catch (SocketTimeoutException e) {
			error = WebViewClient.ERROR_TIMEOUT;
		} catch (IOException e) {
			error = WebViewClient.ERROR_UNKNOWN;
		}
		Integer backsSeen = backs.put(view, shadow.getGoBackInvocations());
		if (error == 0 && (backsSeen == null || backsSeen == shadow.getGoBackInvocations())) {
			shadow.pushEntryToHistory(url);
		}
		client.onPageStarted(view, url, null);
		chrome.onProgressChanged(view, 10);
		if (error != 0) {
			System.out.println("page " + url + ": error " + error);
			client.onReceivedError(view, error, "net error", url);
		} else {
			client.onLoadResource(view, url);
			for (Matcher src = SRC.matcher(body); src.find(); ) {
				client.onLoadResource(view, URI.create(url).resolve(src.group(1)).toString());
			}
			System.out.println("text: " + body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
			List<String> held = new ArrayList<>();
			for (Matcher href = HREF.matcher(body); href.find(); ) {
				held.add(URI.create(url).resolve(href.group(1)).toString());
				System.out.println("link: " + held.get(held.size() - 1));
			}
			links.put(view, held);
		}
		chrome.onProgressChanged(view, 100);
		client.onPageFinished(view, url);
	}

	/** A page's script calls a method of a JavaScript interface; the WebView runs it on its bridge thread. */
	private void js(String target, String args) throws Exception {
		int dot = target.lastIndexOf('.');
		Object bridge = null;
		for (WebView view : allWebViews()) {
			bridge = bridge == null && dot > 0 ? shadowOf(view).getJavascriptInterface(target.substring(0, dot)) : bridge;
		}
		String[] values = args.isEmpty() ? new String[0] : args.split("\\s+");
		Method method = null;
		for (Method candidate : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
			boolean exposed = app.getApplicationInfo().targetSdkVersion < 17 || candidate.isAnnotationPresent(JavascriptInterface.class);
			if (exposed && candidate.getName().equals(target.substring(dot + 1)) && candidate.getParameterCount() == values.length) {
				method = candidate;
			}
		}
		if (method == null) {
			System.out.println("no JavaScript method " + target + " with " + values.length + " arguments");
			return;
		}
		Object[] converted = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			converted[i] = convert(values[i], method.getParameterTypes()[i]);
		}
		method.setAccessible(true);
		final Method call = method;
		final Object receiver = bridge;
		AtomicReference<Object> result = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			try {
				result.set(call.invoke(receiver, converted));
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace(System.out);
			} catch (IllegalAccessException e) {
				e.printStackTrace(System.out);
			}
		}, "JavaBridge");
		thread.start();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (thread.isAlive()) {
			thread.join(STEP);
			main.idleFor(Duration.ofMillis(STEP));
		}
		if (method.getReturnType() != void.class) {
			System.out.println("returned: " + result.get());
		}
	}

	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	/** A push message arrives as the push service delivers it: its data as string extras. */
	private void push(String json) throws Exception {
		JSONObject data = new JSONObject(json);
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
			String key = keys.next();
			intent.putExtra(key, data.get(key).toString());
		}
		app.sendOrderedBroadcast(intent, null);
	}

	private void broadcast(String action, String extras) {
		Intent intent = new Intent(action).setPackage(app.getPackageName());
		for (String pair : extras.isEmpty() ? new String[0] : extras.split("\\s+")) {
			int eq = pair.indexOf('=');
			intent.putExtra(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		app.sendBroadcast(intent);
	}
}
