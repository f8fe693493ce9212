/*
 * Checks MBUUser and MBUParcelableUser: parsing a user from server JSON, copying it through toJson
 * and fromJson, reading a bad grade and a missing email, round-tripping through a Parcel, and
 * reading guest credentials from SharedPreferences. Robolectric supplies the Parcel, the Context
 * and the preferences, so each test runs on the JVM without a device.
 */
package com.ralnevan.us.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reads the signed-in user from the server's user object and the saved guest credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class MBUUserTest {

    @Test
    public void accountFieldsSurviveTheSessionUserCopy() throws JSONException {
        final MBUUser user = MBUUser.fromJson(new JSONObject(
                "{\"id\":\"5\",\"nickname\":\"bob\",\"grade\":1,\"email\":\"b@example.com\",\"opt_in\":true}"));
        // The password is set after parsing so that the last assertion can show that toJson leaves
        // it out of the JSON the copy is built from.
        user.setPassword("secret");

        // BankActivityShard and ServiceImpl copy the session user this way.
        final MBUParcelableUser copy = MBUParcelableUser.fromJson(user.toJson());
        assertEquals("5", copy.getId());
        assertEquals("bob", copy.getNickname());
        assertEquals("b@example.com", copy.getEmail());
        assertEquals(1, copy.getGrade());
        assertTrue(copy.toJson().getBoolean("opt_in"));
        // The check is on user's JSON rather than the copy's, because that JSON is exactly what
        // the copy was made from.
        assertFalse(user.toJson().toString().contains("secret"));
    }

    @Test
    public void badGradeAndMissingEmailReadAsUnset() throws JSONException {
        // Here grade holds the string "guest" and email is absent, and the parser is expected to
        // give 0 and null for them rather than throw.
        final MBUUser user = MBUUser.fromJson(new JSONObject("{\"id\":\"5\",\"grade\":\"guest\"}"));

        assertEquals(0, user.getGrade());
        assertNull(user.getEmail());
    }

    @Test
    public void parcelledUserComesBackWhole() throws JSONException {
        final MBUParcelableUser user = MBUParcelableUser.fromJson(new JSONObject("{\"id\":\"9\",\"grade\":2}"));
        final Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // The rewind is needed because writing leaves the position at the end of the data, and
        // CREATOR reads from the current position.
        parcel.setDataPosition(0);

        final MBUParcelableUser back = MBUParcelableUser.CREATOR.createFromParcel(parcel);
        assertEquals("9", back.getId());
        assertEquals(2, back.getGrade());
        parcel.recycle();
    }

    @Test
    public void savedGuestCredentialsAreRead() {
        final Context context = RuntimeEnvironment.getApplication();
        // The test expects the preferences file to hold no username yet, so the read gives null.
        assertNull(MBUUser.getSavedGuestUsername(context));

        // commit() writes synchronously, so the reads on the next lines already see both values.
        context.getSharedPreferences(MBUUser.GUEST_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(MBUUser.GUEST_USERNAME_KEY, "guest123").putString(MBUUser.GUEST_SECRET_KEY, "s3").commit();
        assertEquals("guest123", MBUUser.getSavedGuestUsername(context));
        assertEquals("s3", MBUUser.getSavedGuestSecret(context));
    }
}
