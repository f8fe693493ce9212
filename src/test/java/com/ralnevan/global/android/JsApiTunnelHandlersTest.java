package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A page's batch of tunnel messages, as the web view's arch hands it to the tunnel. */
@RunWith(RobolectricTestRunner.class)
public class JsApiTunnelHandlersTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).get();
	/** The callbacks of the replies that the tunnel asked the page's evaluator to run, in order. */
	private final List<String> replies = new ArrayList<>();
	private final ScriptEvaluator page = new ScriptEvaluator() {
		@Override
		public void evaluateScript(String javascript) {
			try {
				replies.add(new JSONObject(javascript).getString("callback"));
			} catch (Exception e) {
				throw new AssertionError(javascript, e);
			}
		}

		@Override
		public void evaluateScriptWithFlag(String javascript, boolean mightBeError) {
			evaluateScript(javascript);
		}
	};

	private static JSONObject sdkVersion(String callback) throws Exception {
		return new JSONObject().put("interface", "Ralnevan").put("method", "getSDKVersion")
				.put("parameterValues", new JSONArray().put(callback).toString());
	}

	@Test
	public void batchRunsEachMessageInOrderSkippingOneWithoutInterfaceOrMethod() throws Exception {
		JsApiTunnelHandlers.handleMessages(page, activity, new JSONArray().put(sdkVersion("1"))
				.put(sdkVersion("2").put("method", null)).put(sdkVersion("3").put("interface", null)).put("text")
				.put(sdkVersion("4")).put(sdkVersion("5")).toString());
		assertEquals(List.of("1", "4", "5"), replies);
	}

	@Test
	public void messageThatCannotRunIsSkippedAndTheRestRun() throws Exception {
		JsApiTunnelHandlers.handleMessages(page, activity, new JSONArray().put(sdkVersion("1").put("method", "noSuchMethod"))
				.put(sdkVersion("2").put("parameterValues", "not an array")).put(sdkVersion("3")).toString());
		assertEquals(List.of("3"), replies);
	}

	@Test
	public void batchThatIsNotAJsonArrayRunsNothing() throws Exception {
		JsApiTunnelHandlers.handleMessages(page, activity, sdkVersion("1").toString());
		assertEquals(List.of(), replies);
	}
}
