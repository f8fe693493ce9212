/*
 * Sends the SDK's requests and hands each outcome back on the main thread. A listener-style send
 * wraps its listener in an Outcome and calls perform. On the caller's thread, perform checks for a
 * network, builds the URL and sets the headers; the shared executor then runs transfer, which
 * opens the connection, writes the body, stores response cookies and posts the result. The
 * settings that sign and baseUrl read (URL, credentials, headers) are read when send is called, so
 * later changes affect only later sends. Clients from getClient share this client's Credentials
 * object and CookieStore, so cookies one of them receives go out with the others' requests.
 */
package com.ralnevan.ww.android.network;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's HTTP client, over HttpURLConnection. Requests run on a small pool of background
 * threads; outcomes are posted to the main looper.
 * <p>
 * Every request carries a User-Agent naming the app key, app version and SDK version (when the
 * app key is known), the
 * analytics event path and context (X-Ralnevan-Event-Path, X-Ralnevan-Context) when set, the
 * session's cookies, and an Authorization header: the one set on the client, else for auth
 * version 1 an OAuth 1.0 HMAC-SHA1 signature of the request with realm = app key
 * ({@link NetworkUtils#createOAuthHeader}), else for auth version 2 "Bearer &lt;OAuth 2 token&gt;".
 * Credentials without a consumer key (version 1) or token (version 2) send no Authorization.
 * </p>
 * <p>
 * Without a URL, version 1 requests go to the social server's users endpoint
 * ({@link NetworkUtils#getUsersUrl(String, String)}), version 2 requests to the root of the bank
 * server, both of the current {@link ServerMode}. Without a network connection no request is made
 * and the listener gets a failure without a response.
 * </p>
 */
public class DefaultNetworkClient extends NetworkClient {

    private static final String TAG = "DefaultNetworkClient";
    /**
     * Applies separately to connecting and to each read, so a slow request can take longer than 30
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Source of the OAuth 1.0 nonce: one random long rendered as up to 16 hex digits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One pool for every client in the process: a fifth request running at the same time waits in
     * the queue. Daemon threads keep a pending request from holding the process open.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RalnevanNetwork");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Not final: setCredentials and setOAuth2Token replace it, and sign reads whatever is current
     * at send time.
     */
    private Credentials credentials;
    private final CookieStore cookieStore;
    private final String pathToEvent;
    private final String context;
    private final String componentId;
    private final String appVersion;
    private final String sdkVersion;
    /**
     * Chooses both the default URL and the Authorization scheme; 2 means Bearer, and any other
     * value is handled as version 1.
     */
    private final int authVersion;
    private String url;
    /**
     * When set, it wins over both computed schemes.
     */
    private String authorizationHeader;
    /**
     * Only fills header names that neither the request nor sign has already set.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * See {@link ClientFactoryFactory#create}.
     */
    public DefaultNetworkClient(Credentials credentials, CookieStore cookieStore, String pathToEvent, String context,
            String componentId, String appVersion, String sdkVersion) {
        // Clients built this way use auth version 1; only getClient gives a different version.
        this(credentials, cookieStore, pathToEvent, context, componentId, appVersion, sdkVersion, 1);
    }

    private DefaultNetworkClient(Credentials credentials, CookieStore cookieStore, String pathToEvent, String context,
            String componentId, String appVersion, String sdkVersion, int authVersion) {
        this.credentials = credentials;
        this.cookieStore = cookieStore;
        this.pathToEvent = pathToEvent;
        this.context = context;
        this.componentId = componentId;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.authVersion = authVersion;
    }

    @Override
    public NetworkClient create(Credentials credentials, CookieStore cookieStore, String pathToEvent, String context,
            String componentId, String appVersion, String sdkVersion) {
        // Ignores this instance's state, so the new client has no URL, headers or fixed
        // Authorization.
        return new DefaultNetworkClient(credentials, cookieStore, pathToEvent, context, componentId, appVersion,
                sdkVersion);
    }

    @Override
    public NetworkClient getClient(int authVersion) throws InvalidCredentialsConfigurationException {
        // The consumer key is required even when the caller asks for version 2, which signs with
        // the OAuth 2 token.
        if (credentials == null || isEmpty(credentials.getConsumerKey())) {
            throw new InvalidCredentialsConfigurationException("No consumer key configured");
        }
        // The copy gets the auth version but not this client's URL, extra headers or fixed
        // Authorization header.
        return new DefaultNetworkClient(credentials, cookieStore, pathToEvent, context, componentId, appVersion,
                sdkVersion, authVersion);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setAuthorizationHeader(String header) {
        this.authorizationHeader = header;
    }

    @Override
    public void setOAuth2Token(String token) {
        // The new token goes on a clone, and only then does the field point at it.
        Credentials renewed = credentials != null ? credentials.clone() : new Credentials();
        renewed.setOAuth2Token(token);
        credentials = renewed;
        // A fixed header set earlier would otherwise keep winning over the new token in sign.
        authorizationHeader = null;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // Merges into the existing map; there is no way to remove a header, and a later value
        // replaces an earlier one.
        this.headers.putAll(headers);
    }

    @Override
    public void send(HttpRequest request, final JsonResponseListener listener) {
        // JSON listeners get the status so that deliverFailure can skip parsing on a 401 and turn
        // an error body into a ServerError.
        perform(request, new Outcome() {
            @Override
            public void success(String body) {
                listener.deliverSuccess(body);
            }

            @Override
            public void failure(Throwable cause, int status, String body) {
                listener.deliverFailure(cause, status, body);
            }
        });
    }

    @Override
    public void send(HttpRequest request, final TextResponseListener listener) {
        perform(request, new Outcome() {
            @Override
            public void success(String body) {
                listener.onSuccess(body);
            }

            @Override
            public void failure(Throwable cause, int status, String body) {
                // Text listeners get no status; only the cause and body are passed on.
                listener.onFailure(cause, body);
            }
        });
    }

    /**
     * The outcome of one request, told on the main thread.
     */
    private interface Outcome {
        void success(String body);

        /**
         * @param status the HTTP status, or 0 when no response came
         */
        void failure(Throwable cause, int status, String body);
    }

    private void perform(HttpRequest request, final Outcome outcome) {
        final HttpUriRequest uriRequest;
        try {
            // The check runs only once RalnevanState has a context; before that, the request is
            // attempted anyway.
            if (RalnevanState.getContext() != null && !RalnevanState.hasNetwork()) {
                throw new IOException("No network connection");
            }
            // Building the URL and signing happen on the caller's thread. Any exception from them,
            // for example a missing server mode or a URI that URI.create rejects, ends here as a
            // status-0 failure and is never thrown to the caller.
            uriRequest = request.getUriRequest(baseUrl());
            sign(uriRequest, request.getBody());
        } catch (final Exception e) {
            Logger.error(TAG, "Request not sent: " + e.getMessage());
            // Posted rather than called directly, so listeners always hear back on the main thread
            // and after send has returned, the same as network outcomes.
            post(new Runnable() {
                @Override
                public void run() {
                    outcome.failure(e, 0, null);
                }
            });
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                transfer(uriRequest, outcome);
            }
        });
    }

    private String baseUrl() {
        if (url != null) {
            return url;
        }
        ServerMode mode = RalnevanImpl.getInstance().getServerMode();
        if (mode == null) {
            throw new IllegalStateException("No server mode; Ralnevan is not initialized");
        }
        // Version 2 uses the bank server root named by the mode; every other version goes to the
        // users endpoint for this app key on the social server.
        return authVersion == 2 ? NetworkUtils.buildServerUrl(mode.name(), null)
                : NetworkUtils.getUsersUrl(mode.getSocialServerUrl(), componentId);
    }

    private void sign(HttpUriRequest request, HttpEntity body) {
        // Example: app key "app", app version "1.2" and SDK "3.0" give "app/1.2 RalnevanSDK/3.0
        // Android/" followed by the OS release. Without an app key, no User-Agent is set.
        if (componentId != null) {
            request.setHeader("User-Agent", componentId + "/" + appVersion + " RalnevanSDK/" + sdkVersion + " Android/"
                    + Build.VERSION.RELEASE);
        }
        if (pathToEvent != null) {
            request.setHeader("X-Ralnevan-Event-Path", pathToEvent);
        }
        if (context != null) {
            request.setHeader("X-Ralnevan-Context", context);
        }
        // Runs after the SDK headers, which replace a request header of the same name; the client
        // map only adds names still missing.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (!request.containsHeader(header.getKey())) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        String authorization = authorizationHeader;
        if (authorization == null && credentials != null) {
            if (authVersion == 2) {
                // An empty or missing token sends no Authorization rather than a bare "Bearer ".
                authorization = isEmpty(credentials.getOAuth2Token()) ? null : "Bearer " + credentials.getOAuth2Token();
            } else if (!isEmpty(credentials.getConsumerKey())) {
                // Only a RequestBody's form parameters enter the signature; a multipart or other
                // body is signed as if it had no parameters.
                List<NameValuePair> form = body instanceof RequestBody ? ((RequestBody) body).getParams()
                        : Collections.<NameValuePair>emptyList();
                // The signed URI string includes the query, and the timestamp is in whole seconds.
                authorization = NetworkUtils.createOAuthHeader(request.getMethod(), request.getURI().toString(), form,
                        credentials, componentId, System.currentTimeMillis() / 1000, Long.toHexString(RANDOM.nextLong()));
            }
        }
        if (authorization != null) {
            request.setHeader("Authorization", authorization);
        }
    }

    /**
     * Runs on a background thread: sends the request, keeps the response's cookies, and posts the
     * outcome.
     */
    private void transfer(HttpUriRequest request, final Outcome outcome) {
        URI uri = request.getURI();
        int status = 0;
        String body = null;
        Throwable cause = null;
        HttpURLConnection connection = null;
        try {
            Logger.debug(TAG, request.getRequestLine().toString());
            // A new connection for each request; disconnect in finally releases it.
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod());
            for (Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            // Read here, on the worker thread, so cookies stored by responses that completed
            // earlier are included.
            String cookies = cookieHeader(uri);
            if (cookies.length() > 0) {
                connection.setRequestProperty("Cookie", cookies);
            }
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                // An explicit Content-Type header wins; otherwise the entity's own type is used,
                // such as the multipart boundary type.
                if (!request.containsHeader("Content-Type") && entity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            // Blocks until the status line arrives; the body has already been written at this
            // point.
            status = connection.getResponseCode();
            // Cookies are kept for every status, error responses included, and before the body is
            // read.
            keepCookies(uri, connection.getHeaderFields());
            // Error statuses are read from the error stream, which may be null; in that case the
            // body becomes "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = in != null ? read(in) : "";
            Logger.debug(TAG, status + " " + uri);
            // Any non-2xx status is a failure that keeps its body, for example 404 gives an
            // HttpResponseException with status 404 and the server's text.
            if (status < 200 || status >= 300) {
                cause = new HttpResponseException(status, connection.getResponseMessage());
            }
        } catch (IOException e) {
            Logger.error(TAG, "Request failed: " + uri, e);
            status = 0;
            body = null;
            cause = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final int finalStatus = status;
        final String finalBody = body;
        final Throwable finalCause = cause;
        post(new Runnable() {
            @Override
            public void run() {
                if (finalCause == null) {
                    outcome.success(finalBody);
                } else {
                    outcome.failure(finalCause, finalStatus, finalBody);
                }
            }
        });
    }

    /**
     * The session's cookies that apply to the URI: not expired, domain and path matching.
     */
    private String cookieHeader(URI uri) {
        StringBuilder header = new StringBuilder();
        if (cookieStore == null) {
            return "";
        }
        String host = uri.getHost();
        // An empty path matches as "/", so cookies with path "/" still apply.
        String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
        Date now = new Date();
        for (Cookie cookie : cookieStore.getCookies()) {
            String domain = cookie.getDomain();
            // A null domain matches any host. The suffix test needs a dot boundary: "example.com"
            // matches "api.example.com" but not "myexample.com".
            boolean domainMatches = domain == null || host.equalsIgnoreCase(domain)
                    || host.toLowerCase().endsWith("." + domain.toLowerCase());
            // A plain prefix test, so a cookie path "/a" also matches "/abc".
            boolean pathMatches = cookie.getPath() == null || path.startsWith(cookie.getPath());
            boolean secureMatches = !cookie.isSecure() || "https".equals(uri.getScheme());
            if (!cookie.isExpired(now) && domainMatches && pathMatches && secureMatches) {
                // Produces for example "a=1; b=2"; an empty result means no Cookie header is sent.
                header.append(header.length() > 0 ? "; " : "").append(cookie.getName()).append('=')
                        .append(cookie.getValue());
            }
        }
        return header.toString();
    }

    private void keepCookies(URI uri, Map<String, List<String>> responseHeaders) {
        if (cookieStore == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            // Compared ignoring case; the null key that holds the status line simply fails the
            // test.
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            for (String value : entry.getValue()) {
                // One Set-Cookie value may yield several cookies.
                for (HttpCookie parsed : HttpCookie.parse(value)) {
                    BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
                    String domain = parsed.getDomain();
                    // A leading dot is stripped so the suffix test in cookieHeader works; without
                    // a Domain attribute, the request's host is used.
                    cookie.setDomain(domain == null ? uri.getHost() : domain.startsWith(".") ? domain.substring(1) : domain);
                    cookie.setPath(parsed.getPath() == null ? "/" : parsed.getPath());
                    cookie.setSecure(parsed.getSecure());
                    // A negative Max-Age (-1 when absent) leaves no expiry, so the cookie lasts
                    // the session. Max-Age 0 expires it at once, and 3600 gives now plus 3,600,000
                    // ms.
                    if (parsed.getMaxAge() >= 0) {
                        cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000));
                    }
                    cookieStore.addCookie(cookie);
                }
            }
        }
    }

    /**
     * Decodes the whole body as UTF-8 whatever charset the response declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static void post(Runnable runnable) {
        // Each post makes a new Handler on the main looper, so callers need no looper of their
        // own.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
