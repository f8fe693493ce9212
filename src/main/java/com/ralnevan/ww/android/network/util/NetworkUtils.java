package com.ralnevan.ww.android.network.util;

import android.util.Base64;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.ServerMode;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * URLs of the platform server's endpoints, and the credentials and headers that requests carry.
 * <p>
 * The social endpoints lie under http://&lt;social host&gt;/api/&lt;app key&gt;. The first argument of
 * each URL builder names the social server: a base URL or host name is used as it is, the name of
 * a {@link ServerMode} (any case) means that mode's social host, and any other value, such as the
 * app key that some callers pass there, means the current ServerMode's social host. Ids are percent-encoded, the
 * commas of id lists kept.
 * </p>
 * <pre>
 * users                      GET  /users/{id,id,...}           one user, or {"totalResults","entry":[users]}
 *                            GET  /users/{id}                  one user (UserFetcher)
 *                            PUT  /users/{id}                  form fields: profile, settings, upgrade,
 *                                                              social_account[...] in the query
 *                            POST /users                       form: social_* and device fields (Facebook
 *                                                              guest check and upgrade) or token, provider,
 *                                                              utc_offset, locale (push device token)
 *                                                              (no-URL requests of auth version 1 go here)
 * current user               GET  /users/@me?fields=...
 * friends                    GET  /users/{id}/friends?fields,count,startIndex[,filterBy,filterOp,filterValue]
 *                                                              {"startIndex","itemsPerPage","entry":[users]}
 * friend invite              POST /users/@me/invites           JSON {"email"} or {"recipient_id"}
 * avatar upload              POST /users/@me/avatar            multipart: user_id, file; answers the badge id
 * notifications setting      GET|PUT|DELETE /users/@me/@self/@app   {"enabled": bool}
 * send notification          POST /users/@app/@all/{senderId}  form: payload (JSON text)
 * badges                     GET  /badges                      {"list":[{"badges":[{"icon_url"}]}]}
 * appdata                    GET|POST|DELETE /appdata/@me?fields=a,b   GET: {"entry":{"{userId}":{...}}};
 *                                                              POST body: JSON object of the fields
 * blacklist                  GET  /blacklist/{userId}[?count,start]  and /blacklist/{userId}/{targetId}
 * games                      GET  /games                       {"games":[...]}; /games/{id}: {"game":{...}}
 * leaderboards               GET  /leaderboards, /leaderboards/{id}, /leaderboards/{id,id,...} ({"entry":[...]})
 * scores                     GET  /leaderboards/{id}/scores?count,startIndex  and .../scores/@friends
 *                            GET  /leaderboards/{id}/scores/{userId}
 *                            PUT|DELETE /leaderboards/{id}/scores/@me   PUT body JSON {"value": n}
 * CPI                        GET  /cpi/products (JSON array), GET /cpi/{display|click|dismiss}?o,u,cpitype
 * A/B variants               GET  /ab/variants?release_id, /ab/service_variants?release_id
 * </pre>
 * <p>
 * Bank requests (auth version 2) go to http://&lt;bank host&gt;/ with paths such as bank/balance,
 * bank/items, bank/inventory/@app/{ids}, bank/debit, bank/debit/@app[/{id}], bank/credit.
 * </p>
 * <p>
 * An error answer has a status of 300 or more and the body {"error": code, "error_description":
 * text}; a 401 (an expired or unknown token) makes bank requests log in again and resend.
 * </p>
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static String getUsersUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/users";
    }

    /**
     * @param userIds ids joined with commas
     */
    public static String getUsersUrl(String server, String appKey, String userIds) {
        return getUsersUrl(server, appKey) + "/" + encodeSegment(userIds);
    }

    /**
     * The users endpoint, to which a caller appends "/" and the user id.
     */
    public static String getUserUrl(String server, String appKey) {
        return getUsersUrl(server, appKey);
    }

    public static String getCurrentUserUrl(String server, String appKey) {
        return getUsersUrl(server, appKey) + "/@me";
    }

    public static String getFriendsUrl(String server, String appKey, String userId) {
        return getUsersUrl(server, appKey) + "/" + encodeSegment(userId) + "/friends";
    }

    public static String getFriendInviteUrl(String server, String appKey) {
        return getCurrentUserUrl(server, appKey) + "/invites";
    }

    public static String getAvatarUploadUrl(String server, String appKey) {
        return getCurrentUserUrl(server, appKey) + "/avatar";
    }

    public static String getBadgesUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/badges";
    }

    public static String getAppdataUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/appdata/@me";
    }

    public static String getBlacklistUrl(String server, String appKey, String userId) {
        return socialRoot(server, appKey) + "/blacklist/" + encodeSegment(userId);
    }

    /**
     * @return a template whose "@targetUserId" the caller replaces with the blocked user's id
     */
    public static String getBlockedUserUrl(String server, String appKey, String userId) {
        return getBlacklistUrl(server, appKey, userId) + "/@targetUserId";
    }

    public static String getGamesUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/games";
    }

    public static String getAllLeaderboardsUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/leaderboards";
    }

    public static String getLeaderboardUrl(String server, String appKey, String leaderboardId) {
        return getAllLeaderboardsUrl(server, appKey) + "/" + encodeSegment(leaderboardId);
    }

    /**
     * @param leaderboardIds ids joined with commas
     */
    public static String getLeaderboardsUrl(String server, String appKey, String leaderboardIds) {
        return getLeaderboardUrl(server, appKey, leaderboardIds);
    }

    public static String getTopScoresUrl(String server, String appKey, String leaderboardId) {
        return getLeaderboardUrl(server, appKey, leaderboardId) + "/scores";
    }

    public static String getFriendsScoresUrl(String server, String appKey, String leaderboardId) {
        return getTopScoresUrl(server, appKey, leaderboardId) + "/@friends";
    }

    public static String getScoreUrl(String server, String appKey, String leaderboardId, String userId) {
        return getTopScoresUrl(server, appKey, leaderboardId) + "/" + encodeSegment(userId);
    }

    public static String getUpdateScoreUrl(String server, String appKey, String leaderboardId) {
        return getTopScoresUrl(server, appKey, leaderboardId) + "/@me";
    }

    public static String getDeleteScoreUrl(String server, String appKey, String leaderboardId) {
        return getUpdateScoreUrl(server, appKey, leaderboardId);
    }

    public static String getCpiMenuUrl(String server, String appKey) {
        return getCpiServiceUrl(server, appKey) + "/products";
    }

    public static String getCpiServiceUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/cpi";
    }

    public static String getVariantsUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/ab/variants";
    }

    public static String getServiceVariantsUrl(String server, String appKey) {
        return socialRoot(server, appKey) + "/ab/service_variants";
    }

    /**
     * The bank server's base URL, to which bank paths such as "bank/balance" are joined.
     *
     * @param environment the name of a {@link ServerMode} (any case); another value means the
     *                    current ServerMode
     * @param region      the player's region; one bank host serves every region, so it is not part
     *                    of the URL
     */
    public static String buildServerUrl(String environment, String region) {
        ServerMode mode = serverMode(environment);
        return toBaseUrl(mode != null ? mode.getBankServerUrl() : "");
    }

    /**
     * The credentials to sign a request with: a copy of the session's, which hold the configured
     * consumer key and secret and the logged-in user's tokens. The arguments name the server and
     * app that the request is for; they do not change the credentials.
     */
    public static Credentials createCredentials(String server, String appKey) {
        Credentials session = RalnevanImpl.RalnevanState.getSession().getCredentials();
        return session != null ? session.clone() : new Credentials();
    }

    /**
     * @return a copy of the given credentials, for a request of app appKey
     */
    public static Credentials createCredentials(Credentials credentials, String appKey) {
        return credentials != null ? credentials.clone() : new Credentials();
    }

    /**
     * Same as {@link #createCredentials(String, String)}.
     */
    public static Credentials buildCredentials(String server, String appKey) {
        return createCredentials(server, appKey);
    }

    /**
     * Same as {@link #createCredentials(String, String)}.
     */
    public static Credentials buildSocialCredentials(String server, String appKey) {
        return createCredentials(server, appKey);
    }

    /**
     * An OAuth 1.0 Authorization header that does not depend on the request: PLAINTEXT signature
     * (RFC 5849, 3.4.4), realm = app key, e.g. OAuth realm="key", oauth_consumer_key="ck",
     * oauth_token="t", oauth_signature_method="PLAINTEXT", oauth_signature="cs%26ts".
     *
     * @return the header, or null when the credentials hold no consumer key
     */
    public static String createAuthorizationHeader(Credentials credentials, String appKey) {
        if (credentials == null || isEmpty(credentials.getConsumerKey())) {
            return null;
        }
        Map<String, String> oauth = oauthParams(credentials);
        oauth.put("oauth_signature_method", "PLAINTEXT");
        oauth.put("oauth_signature", signingKey(credentials));
        return header(appKey, oauth);
    }

    /**
     * Same as {@link #createAuthorizationHeader(Credentials, String)}.
     */
    public static String getAuthorizationHeader(Credentials credentials, String appKey) {
        return createAuthorizationHeader(credentials, appKey);
    }

    /**
     * @param sessionId the session's OAuth 2 token
     * @return "Bearer &lt;sessionId&gt;" (RFC 6750), or null when there is no session id
     */
    public static String createBankAuth(String sessionId, String appKey) {
        return isEmpty(sessionId) ? null : "Bearer " + sessionId;
    }

    /**
     * @return the headers X-Ralnevan-Consumer-Key and X-Ralnevan-App-Key, each when given
     */
    public static Map<String, String> buildHeaders(String consumerKey, String appKey) {
        Map<String, String> headers = new HashMap<String, String>();
        if (consumerKey != null) {
            headers.put("X-Ralnevan-Consumer-Key", consumerKey);
        }
        if (appKey != null) {
            headers.put("X-Ralnevan-App-Key", appKey);
        }
        return headers;
    }

    /**
     * The OAuth 1.0 Authorization header of a request, signed with HMAC-SHA1 (RFC 5849, 3.4.1 and
     * 3.4.2): the signature base string holds the method, the URL without its query, and the
     * sorted, percent-encoded query, form and oauth_ parameters; the key is the encoded consumer
     * secret and token secret joined by "&amp;". oauth_token is left out when there is no token.
     *
     * @param method      the HTTP method
     * @param url         the absolute URL with its query
     * @param formParams  the fields of a form body, else empty
     * @param credentials consumer key and secret, and the token and its secret if any
     * @param realm       the realm, not signed; null for none
     * @param timestamp   seconds since 1970
     * @param nonce       a random string unique to the request
     */
    public static String createOAuthHeader(String method, String url, List<NameValuePair> formParams,
            Credentials credentials, String realm, long timestamp, String nonce) {
        Map<String, String> oauth = oauthParams(credentials);
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", Long.toString(timestamp));
        oauth.put("oauth_nonce", nonce);

        URI uri = URI.create(url);
        List<String[]> pairs = new ArrayList<String[]>();
        List<NameValuePair> params = new ArrayList<NameValuePair>(URLEncodedUtils.parse(uri, "UTF-8"));
        params.addAll(formParams);
        for (NameValuePair param : params) {
            pairs.add(new String[] { percentEncode(param.getName()), percentEncode(param.getValue()) });
        }
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            pairs.add(new String[] { percentEncode(param.getKey()), percentEncode(param.getValue()) });
        }
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int byName = a[0].compareTo(b[0]);
                return byName != 0 ? byName : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(pair[0]).append('=').append(pair[1]);
        }

        String scheme = uri.getScheme().toLowerCase();
        int port = uri.getPort();
        boolean defaultPort = port == -1 || (port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https"));
        String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        String baseUri = scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + path;
        String baseString = method.toUpperCase() + "&" + percentEncode(baseUri) + "&" + percentEncode(normalized.toString());

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(signingKey(credentials).getBytes("UTF-8"), "HmacSHA1"));
            oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException("HMAC-SHA1 is not available", e);
        }
        return header(realm, oauth);
    }

    private static Map<String, String> oauthParams(Credentials credentials) {
        Map<String, String> oauth = new LinkedHashMap<String, String>();
        oauth.put("oauth_consumer_key", credentials.getConsumerKey());
        if (!isEmpty(credentials.getOAuthToken())) {
            oauth.put("oauth_token", credentials.getOAuthToken());
        }
        return oauth;
    }

    private static String signingKey(Credentials credentials) {
        String tokenSecret = credentials.getOAuthTokenSecret();
        return percentEncode(credentials.getConsumerSecret() == null ? "" : credentials.getConsumerSecret()) + "&"
                + percentEncode(tokenSecret == null ? "" : tokenSecret);
    }

    private static String header(String realm, Map<String, String> oauth) {
        StringBuilder header = new StringBuilder("OAuth ");
        if (realm != null) {
            header.append("realm=\"").append(realm).append("\", ");
        }
        boolean first = true;
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            header.append(first ? "" : ", ").append(param.getKey()).append("=\"")
                    .append(percentEncode(param.getValue())).append('"');
            first = false;
        }
        return header.toString();
    }

    private static String socialRoot(String server, String appKey) {
        return toBaseUrl(socialServer(server, appKey)) + "/api/" + encodeSegment(appKey);
    }

    /**
     * A base URL or host name stays; a ServerMode name gives that mode's social host; anything
     * else, the app key too, gives the current ServerMode's social host.
     */
    private static String socialServer(String server, String appKey) {
        if (server != null && !server.equals(appKey) && (server.contains("://") || server.contains("."))) {
            return server;
        }
        ServerMode mode = serverMode(server);
        return mode != null ? mode.getSocialServerUrl() : "";
    }

    /**
     * The ServerMode of that name (any case), else the current one.
     */
    private static ServerMode serverMode(String name) {
        for (ServerMode mode : ServerMode.values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return RalnevanImpl.getInstance().getServerMode();
    }

    /**
     * "host" becomes "http://host"; a URL stays, without a trailing slash.
     */
    private static String toBaseUrl(String server) {
        String url = server.contains("://") ? server : "http://" + server;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String encodeSegment(String value) {
        return percentEncode(value).replace("%2C", ",");
    }

    /**
     * Percent-encodes all but the unreserved characters of RFC 3986, as OAuth requires.
     */
    private static String percentEncode(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder encoded = new StringBuilder();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (byte b : bytes) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    || c == '_' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append(String.format("%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
