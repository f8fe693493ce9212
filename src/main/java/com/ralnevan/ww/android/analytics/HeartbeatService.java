/*
 * Background service that sends a session heartbeat right away and then every 30 seconds, for as
 * long as start requests outnumber stop requests. startHeartbeat and stopHeartbeat send intents
 * that onStartCommand counts. Each start should be paired with one later stop. When the count
 * drops to zero, a stop task posted 2 seconds later cancels the loop and stops the service. Both
 * tasks run on a Handler created in onCreate, so they share its looper thread.
 */
package com.ralnevan.ww.android.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.ralnevan.global.android.logging.Logger;

public class HeartbeatService extends Service {
	private static final String TAG = HeartbeatService.class.getSimpleName();
	private static final String PACKAGE_PREFIX = HeartbeatService.class.getName() + ".";
	private static final String ACTION_START_HEARTBEAT = PACKAGE_PREFIX + "START_HEARBEAT";
	private static final String ACTION_STOP_HEARTBEAT = PACKAGE_PREFIX + "STOP_HEARBEAT";
	private Handler handler;
	private Runnable heartbeatTask;
	private Runnable stopTask;
	/**
	 * Number of start intents not yet matched by a stop. Only the transitions to 1 and to 0 act.
	 */
	private int startCount = 0;
	private SessionHeartbeat sessionHeartbeat;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		heartbeatTask = new SendHeartbeatTask();
		stopTask = new StopHeartbeatTask();
		sessionHeartbeat = new SessionHeartbeat();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(heartbeatTask);
		handler.removeCallbacks(stopTask);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (ACTION_START_HEARTBEAT.equals(action)) {
			startCount++;
			// Only the first start posts the loop; posting on every start would run parallel
			// chains. The pending stop and any pending heartbeat are cancelled so a restart within
			// the grace period keeps a single chain.
			if (startCount == 1) {
				handler.removeCallbacks(stopTask);
				handler.removeCallbacks(heartbeatTask);
				handler.post(heartbeatTask);
			}
		} else if (ACTION_STOP_HEARTBEAT.equals(action)) {
			startCount--;
			// Example: start, start, stop leaves 1 and nothing happens. The second stop gives 0
			// and posts stopTask. A start within 2000 ms brings the count back to 1 and removes
			// stopTask.
			if (startCount == 0) {
				// Stop only after a short grace period, so a quick restart keeps the session going
				handler.postDelayed(stopTask, 2000);
			}
		} else {
			Logger.error(TAG, "Unknown action: " + action);
		}
		// If the process is killed, the system does not recreate the service until a new start
		// intent arrives.
		return START_NOT_STICKY;
	}

	static void startHeartbeat(final Context context) {
		final Intent intent = new Intent(context, HeartbeatService.class);
		intent.setAction(ACTION_START_HEARTBEAT);
		context.startService(intent);
	}

	static void stopHeartbeat(final Context context) {
		final Intent intent = new Intent(context, HeartbeatService.class);
		intent.setAction(ACTION_STOP_HEARTBEAT);
		context.startService(intent);
	}

	private final class SendHeartbeatTask implements Runnable {
		@Override
		public void run() {
			Logger.debug(TAG, "Sending heartbeat");
			sessionHeartbeat.sendHeartbeat();
			// Re-posting itself keeps the loop alive until removeCallbacks(heartbeatTask) runs.
			handler.postDelayed(heartbeatTask, 30000);
		}
	}

	private final class StopHeartbeatTask implements Runnable {
		@Override
		public void run() {
			Logger.debug(TAG, "Canceling heartbeats");
			handler.removeCallbacks(heartbeatTask);
			// After stopSelf, a later start builds a new service instance with a count of 0 and a
			// new SessionHeartbeat.
			HeartbeatService.this.stopSelf();
		}
	}
}
