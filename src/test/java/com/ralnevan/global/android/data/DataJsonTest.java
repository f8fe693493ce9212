/*
 * Checks how data classes read JSON shaped as the server sends it and how they write and re-read
 * the JSON passed to pages through the tunnel. A leaderboard survives the round trip, missing or
 * malformed fields read as defaults without failing, and a notification response without an id
 * throws JSONException. The payload test shows extras nested as one object under "extras".
 */
package com.ralnevan.global.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads the data objects from JSON shaped as the server sends it and as pages send it back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJsonTest {

    @Test
    public void leaderboardFromServerGoesToThePageAndBack() throws JSONException {
        final GameLeaderboard fromServer = new GameLeaderboard(new JSONObject(
                "{\"id\":\"lb1\",\"title\":\"Top\",\"scorePrecision\":2,\"allowLowerScore\":true,\"defaultScore\":10.5}"));

        // The tunnel JSON keeps title, precision and default score as read from the server's
        // fields.
        final JSONObject forPage = new JSONObject(fromServer.toJsonStringForTunnel());
        assertEquals("Top", forPage.getString("title"));
        assertEquals(2, forPage.getInt("scorePrecision"));
        assertEquals(10.5, forPage.getDouble("defaultScore"), 0);

        final GameLeaderboard fromPage = new GameLeaderboard();
        fromPage.updateWithJsonObjectFromTunnel(forPage);
        // The object filled from the page's JSON gets back the server's id.
        assertEquals("lb1", fromPage.getId());
    }

    @Test
    public void leaderboardWithoutIdOrWithBadNumberReadsDefaults() throws JSONException {
        // LeaderboardRequests.getLeaderboards drops a reply whose id is empty.
        final GameLeaderboard leaderboard = new GameLeaderboard(new JSONObject("{\"title\":\"x\",\"scorePrecision\":\"many\"}"));

        // A missing id reads as the empty string.
        assertEquals("", leaderboard.getId());
        // The non-numeric scorePrecision "many" reads as 0 instead of throwing.
        assertEquals(0, new JSONObject(leaderboard.toJsonStringForTunnel()).getInt("scorePrecision"));
    }

    @Test
    public void scoreWithBadValueKeepsItsOtherFields() throws JSONException {
        final JSONObject forPage = new JSONObject(new Score(new JSONObject(
                "{\"userId\":\"7\",\"value\":\"high\",\"rank\":3}")).toJsonStringForTunnel());

        // The non-numeric value "high" reads as 0, while rank and userId keep their values.
        assertEquals(0, forPage.getDouble("value"), 0);
        assertEquals(3, forPage.getInt("rank"));
        assertEquals("7", forPage.getString("userId"));
    }

    @Test
    public void userFromPeopleEntryWithNumericIdAndNoThumbnail() throws JSONException {
        final User user = User.createFromJson(new JSONObject("{\"id\":42,\"nickname\":\"ann\",\"hasApp\":\"maybe\"}"));

        // The numeric id 42 is read as the string "42".
        assertEquals("42", user.getId());
        assertEquals("ann", user.getNickname());
        // FriendPickerAdapter loads no icon for a null thumbnail URL.
        assertNull(user.getThumbnailUrl());
        // "maybe" is not a boolean, so hasApp reads false.
        assertFalse(user.isHasApp());
    }

    @Test
    public void notificationResponseWithoutIdIsRefused() throws JSONException {
        // A reply with an id is accepted and writes that id back out for the page.
        assertEquals("n1", new JSONObject(RemoteNotificationResponse.fromJSON(new JSONObject("{\"id\":\"n1\"}"))
                .toJsonStringForTunnel()).getString("id"));
        try {
            RemoteNotificationResponse.fromJSON(new JSONObject("{}"));
            // Reaching this line means the reply without an id was accepted, which fails the test.
            fail("a reply without an id must be refused");
        } catch (final JSONException expected) {
            // RemoteNotifications reports this as INVALID_DATA.
        }
    }

    @Test
    public void payloadCarriesExtrasAsAnObject() throws JSONException {
        final RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.setMessage("hi");
        payload.putExtra("badge", "3");
        payload.putExtra("openurl", "http://example.com/");

        final JSONObject json = payload.toJson();
        assertEquals("hi", json.getString("message"));
        // style was never set, so the key is left out rather than written as null.
        assertFalse(json.has("style"));
        // Each extra stands as a string field of the nested extras object.
        assertEquals("3", json.getJSONObject("extras").getString("badge"));
        assertEquals("http://example.com/", json.getJSONObject("extras").getString("openurl"));
    }
}
