package com.ralnevan.ww.android.network.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.ww.android.network.HttpRequest;

import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    /**
     * The request of RFC 5849, section 3.4.1: its signature must be the HMAC-SHA1 of the
     * signature base string that the RFC prints, keyed with the two secrets.
     */
    @Test
    public void signsTheRfc5849ExampleRequest() throws Exception {
        Credentials credentials = new Credentials();
        credentials.setConsumerKey("9dagj38o78pch4q4");
        credentials.setConsumerSecret("j49sj83j");
        credentials.setOAuthToken("kkg2d1bg8f75shh5");
        credentials.setOAuthTokenSecret("dh893hdasih9");

        // Parameters come from the URL query, the form body parsed from c2&a3=2+q and the oauth
        // values; the realm, timestamp and nonce are fixed so the header can be reproduced.
        String header = NetworkUtils.createOAuthHeader("POST",
                "http://example.com/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b",
                URLEncodedUtils.parse("c2&a3=2+q", StandardCharsets.UTF_8), credentials, "Example", 137131201L,
                "7d8f3e4a");

        // Pairs are sorted by name and then value, so a3=2%20q comes before a3=a; realm and
        // oauth_signature are left out, and each pair is percent-encoded twice.
        String baseString = "POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26b5%3D"
                + "%253D%25253D%26c%2540%3D%26c2%3D%26oauth_consumer_key%3D9dagj38o78pch4q4%26oauth_nonce%3D7d8f3e4a%26"
                + "oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D137131201%26oauth_token%3Dkkg2d1bg8f75shh5";
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the consumer secret and the token secret joined by &.
        mac.init(new SecretKeySpec("j49sj83j&dh893hdasih9".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));

        Matcher signature = Pattern.compile("oauth_signature=\"([^\"]*)\"").matcher(header);
        assertTrue(header, signature.find());
        // The header value is percent-encoded, so it is decoded before being compared with the raw
        // Base64.
        assertEquals(expected, URLDecoder.decode(signature.group(1), "UTF-8"));
        // The prefix also fixes the order of the header's leading fields.
        assertTrue(header, header.startsWith("OAuth realm=\"Example\", oauth_consumer_key=\"9dagj38o78pch4q4\", "
                + "oauth_token=\"kkg2d1bg8f75shh5\", oauth_signature_method=\"HMAC-SHA1\""));
    }

    @Test
    public void buildsEndpointUrlsOnTheServerModeHosts() {
        assertEquals("http://app.service.example/api/key%201/leaderboards/a,b",
                NetworkUtils.getLeaderboardsUrl("app.service.example", "key 1", "a,b"));
        assertEquals("http://app.service.example/api/k/leaderboards/lb/scores/u%2F1",
                NetworkUtils.getScoreUrl("http://app.service.example/", "k", "lb", "u/1"));
        // The sandbox host is chosen from the mode name alone.
        assertEquals("http://app-sandbox.service.example/api/k/blacklist/7/@targetUserId",
                NetworkUtils.getBlockedUserUrl("SANDBOX", "k", "7"));
        assertEquals("http://bank.service.example", NetworkUtils.buildServerUrl("PRODUCTION", "US"));
    }

    @Test
    public void joinsPathAndQueryToTheBaseUrl() {
        HttpRequest balance = new HttpRequest();
        // A query already in the path is kept, and added parameters follow with & and encoded
        // values (a comma becomes %2C); lowercase "production" picks the same host as
        // "PRODUCTION".
        balance.setPath("bank/balance?os=Android");
        balance.addQueryParam("fields", "id,name");
        assertEquals("http://bank.service.example/bank/balance?os=Android&fields=id%2Cname",
                balance.getUrl(NetworkUtils.buildServerUrl("production", "US")));

        HttpRequest update = new HttpRequest();
        update.setMethod("PUT");
        // A leading slash on the path joins without a doubled slash, and the method set on the
        // request appears in the request line.
        update.setPath("/42");
        assertEquals("PUT http://app.service.example/api/k/users/42 HTTP/1.1",
                update.getUriRequest(NetworkUtils.getUsersUrl("app.service.example", "k")).getRequestLine().toString());
    }
}
