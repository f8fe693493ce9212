/*
 * Builds heartbeat payloads and reports them to the event session, with any failure logged and
 * dropped. Each payload carries a 32-hex-character session id, a sequence number and the
 * milliseconds since the previous beat. A new session id is drawn on the first beat or after a gap
 * of at least 900000 ms, and the sequence then restarts at 0.
 */
package com.ralnevan.ww.android.analytics;

import com.ralnevan.android.analytics.internal.HeartbeatEvent;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.logging.Logger;

import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionHeartbeat {
	private static final String TAG = SessionHeartbeat.class.getSimpleName();
	private final Random random = new Random(System.currentTimeMillis());
	private String sessionId;
	private long sequence = 0;
	private Date lastHeartbeatDate;

	public final void sendHeartbeat() {
		try {
			final HeartbeatEvent heartbeatEvent = new HeartbeatEvent(buildHeartbeatEvent());
			// buildHeartbeatEvent has already advanced the sequence and the timestamp, so a failed
			// report still uses up that number.
			RalnevanImpl.RalnevanState.getEventSession().report(heartbeatEvent);
		} catch (final Exception e) {
			Logger.debug(TAG, "Error when sending the session heartbeat event", e);
		}
	}

	private JSONObject buildHeartbeatEvent() throws JSONException {
		final Date currentDate = new Date();
		if (lastHeartbeatDate == null) {
			lastHeartbeatDate = currentDate;
		}

		// Start a new session after 15 minutes without a heartbeat
		if (sessionId == null || currentDate.getTime() - lastHeartbeatDate.getTime() >= 900000) {
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 4; i++) {
				sb.append(newSessionSegment());
			}
			sessionId = sb.toString();
			sequence = 0;
		}

		final JSONObject data = new JSONObject();
		data.put("seq", sequence++);
		// Measured against the previous beat even when a new session has just started. A first
		// beat gives 0. A last beat at 10:00 and a current one at 10:16 give a new sid, seq 0 and
		// seqdt 960000.
		data.put("seqdt", currentDate.getTime() - lastHeartbeatDate.getTime());
		data.put("sid", sessionId);
		lastHeartbeatDate = currentDate;
		return data;
	}

	private String newSessionSegment() {
		final StringBuffer sb = new StringBuffer();
		while (sb.length() < 8) {
			// toHexString drops leading zeros, so one value may give fewer than 8 characters, for
			// example 26 gives "1a". The loop appends until there are at least 8, and the
			// substring then cuts back to exactly 8.
			sb.append(Integer.toHexString(random.nextInt()));
		}
		return sb.toString().substring(0, 8);
	}

}
