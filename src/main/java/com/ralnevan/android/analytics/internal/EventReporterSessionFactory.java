package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.logging.DeviceInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.models.ExposedKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the reporter sessions that send analytics events to the platform server.
 * <p/>
 * Each reported event is sent on a background thread as one request:
 * <pre>
 * POST http://&lt;host of the TargetServer&gt;/analytics/events
 * Content-Type: application/json; charset=utf-8
 *
 * {"session": "Ralnevan/2f1c...",   the reporting session's getPathToEvent()
 *  "seq": 0,                         per-session counter, from 0
 *  "ts": 1700000000000,              time of the report, ms since 1970
 *  "region": "US", "appId": "...", "appVersion": "...", "sdkVersion": "...",
 *  "baseUrl": "http://.../android/4/",   the web view base URL given to the factory
 *  "deviceId": "...",                the device's ANDROID_ID
 *  "userId": 42, "nickname": "ann",  only while a user is logged in
 *  "event": {"evcl": "PLUS", "srcty": "PC", "evid": "ralnevanBoot", "evpl": {...}}}
 * </pre>
 * The event object holds the event's ExposedKey members; a dotted key such as "evpl.channel" is a
 * key inside a nested object. Any 2xx answer counts as sent; any other answer or an I/O failure
 * keeps the request, and retryFailedRequests sends the kept requests again.
 */
public class EventReporterSessionFactory {

    /**
     * The server that receives the events. Each one is the social host of the ServerMode of the
     * same name, so the events go to the platform server the SDK talks to.
     */
    public enum TargetServer {
        sandbox(ServerMode.SANDBOX), staging(ServerMode.STAGING), production(ServerMode.PRODUCTION);

        private final ServerMode serverMode;

        TargetServer(ServerMode serverMode) {
            this.serverMode = serverMode;
        }

        public String getEventsUrl() {
            return "http://" + serverMode.getSocialServerUrl() + "/analytics/events";
        }
    }

    private static final String TAG = "EventReporterSessionFactory";

    /**
     * One thread sends the requests in the order they were reported.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final TargetServer targetServer;
    private final String region;
    private final String appId;
    private final String appVersion;
    private final String sdkVersion;
    private final String baseUrl;
    private final Context context;
    private final List<JSONObject> failedRequests = new ArrayList<JSONObject>();
    private volatile Long userId;
    private volatile String nickname;
    private volatile IEventReporterSession currentSession;

    public EventReporterSessionFactory(TargetServer targetServer, String region, String appId, String appVersion,
            String sdkVersion, String baseUrl, Context context) {
        this.targetServer = targetServer;
        this.region = region;
        this.appId = appId;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.baseUrl = baseUrl;
        this.context = context;
    }

    /**
     * Makes a session with the given name; it becomes the current session.
     */
    public IEventReporterSession createSession(String name) {
        IEventReporterSession session = new ReporterSession(name);
        currentSession = session;
        return session;
    }

    public IEventReporterSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Names the logged-in user in every event reported from now on.
     */
    public void setUser(long userId, String nickname) {
        this.nickname = nickname;
        this.userId = Long.valueOf(userId);
    }

    public void clearUser() {
        this.userId = null;
        this.nickname = null;
    }

    private final class ReporterSession implements IEventReporterSession {
        private final String path;
        private final AtomicLong sequence = new AtomicLong(0);

        ReporterSession(String name) {
            this.path = name + "/" + UUID.randomUUID().toString();
        }

        @Override
        public void report(IAnalyticsEvent event) throws IEventReporter.EventReportException {
            final JSONObject request = new JSONObject();
            try {
                request.put("session", path);
                request.put("seq", sequence.getAndIncrement());
                request.put("ts", System.currentTimeMillis());
                request.put("region", region);
                request.put("appId", appId);
                request.put("appVersion", appVersion);
                request.put("sdkVersion", sdkVersion);
                request.put("baseUrl", baseUrl);
                request.put("deviceId", DeviceInfo.getAndroidId(context));
                Long user = userId;
                if (user != null) {
                    request.put("userId", user.longValue());
                    request.put("nickname", nickname);
                }
                JSONObject exposed = exposedJson(event);
                // The interface getters fill in what no ExposedKey member gave, so every event has
                // its class, source type and id.
                if (!exposed.has("evcl")) {
                    exposed.put("evcl", event.getEventClass());
                }
                if (!exposed.has("srcty")) {
                    exposed.put("srcty", event.getSourceType());
                }
                if (!exposed.has("evid")) {
                    exposed.put("evid", event.getEventId());
                }
                request.put("event", exposed);
            } catch (Exception e) {
                throw new IEventReporter.EventReportException("Event could not be written out", e);
            }
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    send(request);
                }
            });
        }

        @Override
        public void recordEvent(String eventId) throws IEventReporter.EventReportException {
            report(new AnalyticsEvent(eventId));
        }

        @Override
        public String getPathToEvent() {
            return path;
        }

        @Override
        public void retryFailedRequests() throws IEventReporter.EventReportException {
            final List<JSONObject> requests;
            synchronized (failedRequests) {
                requests = new ArrayList<JSONObject>(failedRequests);
                failedRequests.clear();
            }
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    for (JSONObject request : requests) {
                        send(request);
                    }
                }
            });
        }
    }

    /**
     * Posts one request; a request that fails is kept for retryFailedRequests.
     */
    void send(JSONObject request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(targetServer.getEventsUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
        } catch (IOException e) {
            Logger.error(TAG, "Event not sent, kept for retry: " + e.getMessage());
            synchronized (failedRequests) {
                failedRequests.add(request);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes out an object's ExposedKey getters and then its ExposedKey fields, superclass fields
     * first, so a field overrides a getter or an inherited field under the same key.
     */
    static JSONObject exposedJson(Object object) throws ReflectiveOperationException, JSONException {
        JSONObject json = new JSONObject();
        for (Method method : object.getClass().getMethods()) {
            ExposedKey key = method.getAnnotation(ExposedKey.class);
            if (key != null && method.getParameterTypes().length == 0) {
                method.setAccessible(true);
                putExposed(json, key.key(), method.invoke(object));
            }
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                ExposedKey key = field.getAnnotation(ExposedKey.class);
                if (key != null) {
                    field.setAccessible(true);
                    putExposed(json, key.key(), field.get(object));
                }
            }
        }
        return json;
    }

    private static void putExposed(JSONObject json, String key, Object value)
            throws ReflectiveOperationException, JSONException {
        if (value == null) {
            return;
        }
        if (value instanceof IAnalyticsEvent.Payload) {
            value = exposedJson(value);
        } else if (!(value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean)) {
            value = String.valueOf(value);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            json.put(key, value);
        } else {
            String outer = key.substring(0, dot);
            JSONObject inner = json.optJSONObject(outer);
            if (inner == null) {
                inner = new JSONObject();
                json.put(outer, inner);
            }
            putExposed(inner, key.substring(dot + 1), value);
        }
    }
}
