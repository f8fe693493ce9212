package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.ww.a1683.WorldOfMonster_Android.StandInRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Launcher;

/** A page's batch of tunnel messages, as the web view's arch hands it to the tunnel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class JsApiTunnelHandlersTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	private Activity activity;
	private final StandInRule.Page page = new StandInRule.Page();

	@Before
	public void startApp() throws Exception {
		activity = standIns.startApp();
	}

	/** The callbacks of the replies that the tunnel asked the page's evaluator to run, in order. */
	private List<String> replies() throws Exception {
		List<String> callbacks = new ArrayList<>();
		// Only the callback id is compared, so a test checks which messages answered and in what
		// order, not what they answered.
		for (JSONObject reply : page.replies) {
			callbacks.add(reply.getString("callback"));
		}
		return callbacks;
	}

	/**
	 * parameterValues is itself a JSON array written out as a string, here holding just the
	 * callback id, which the tunnel copies into the reply.
	 */
	private static JSONObject sdkVersion(String callback) throws Exception {
		return new JSONObject().put("interface", "Ralnevan").put("method", "getSDKVersion")
				.put("parameterValues", new JSONArray().put(callback).toString());
	}

	@Test
	public void batchRunsEachMessageInOrderSkippingOneWithoutInterfaceOrMethod() throws Exception {
		// Putting null with org.json removes the key, so message 2 has no method and message 3 no
		// interface, and "text" is not an object at all; replies should come from messages 1, 4
		// and 5 only.
		JsApiTunnelHandlers.handleMessages(page, activity, new JSONArray().put(sdkVersion("1"))
				.put(sdkVersion("2").put("method", null)).put(sdkVersion("3").put("interface", null)).put("text")
				.put(sdkVersion("4")).put(sdkVersion("5")).toString());
		assertEquals(List.of("1", "4", "5"), replies());
	}

	@Test
	public void messageThatCannotRunIsSkippedAndTheRestRun() throws Exception {
		// An unknown method and a parameterValues that is not an array both fail, and neither
		// failure may stop message 3 from running.
		JsApiTunnelHandlers.handleMessages(page, activity, new JSONArray().put(sdkVersion("1").put("method", "noSuchMethod"))
				.put(sdkVersion("2").put("parameterValues", "not an array")).put(sdkVersion("3")).toString());
		assertEquals(List.of("3"), replies());
	}

	@Test
	public void batchThatIsNotAJsonArrayRunsNothing() throws Exception {
		// The batch is one object, not an array, so nothing may run and no reply is recorded.
		JsApiTunnelHandlers.handleMessages(page, activity, sdkVersion("1").toString());
		assertEquals(List.of(), replies());
	}
}
