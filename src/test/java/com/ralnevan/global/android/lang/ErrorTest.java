/*
 * Checks three paths of Error: one built from an ErrorMap entry writes its code, description and
 * localized text into tunnel JSON; a ServerError put into an Intent and read back from a Parcel
 * keeps the server's code and text; and ErrorMap answers an unknown code with the unknown error's
 * text. ErrorMap.Init runs first in the tests that read localized text.
 */
package com.ralnevan.global.android.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How an Error carries an ErrorMap code or a server's error to the pages and across an Intent. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTest {

    @Test
    public void errorMapCodeReachesThePageWithItsLocalizedText() throws Exception {
        // Init gives ErrorMap the application, which it needs before localized text can be read.
        ErrorMap.Init(RuntimeEnvironment.getApplication());
        Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE);

        JSONObject json = new JSONObject(error.toJsonStringForTunnel());
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), json.getInt("code"));
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getDescription(), json.getString("description"));
        // The localized text is the app string named "ralnevan_error_" followed by the code, found
        // by name in the app's package.
        assertEquals(RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication()
                .getResources().getIdentifier("ralnevan_error_" + error.getCode(), "string",
                        RuntimeEnvironment.getApplication().getPackageName())),
                json.getString("localizedDescription"));
    }

    @Test
    public void serverErrorKeepsTheServersCodeAndTextAcrossAnIntent() {
        // The cast picks the Parcelable overload of putExtra.
        Intent intent = new Intent().putExtra("error", (android.os.Parcelable) new ServerError(401, "token expired"));
        Parcel parcel = Parcel.obtain();
        // The whole intent is written to a parcel and read back from position 0, as it would be
        // when crossing processes.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the extras could not rebuild the SDK's error class.
        received.setExtrasClassLoader(Error.class.getClassLoader());

        Error error = received.getParcelableExtra("error");
        assertEquals(401, error.getCode());
        assertEquals("token expired", error.getDescription());
        // A server error's message is its description, the server's own text.
        assertEquals("token expired", error.getMessage());
    }

    @Test
    public void unknownCodeFallsBackToTheUnknownError() {
        ErrorMap.Init(RuntimeEnvironment.getApplication());
        // -12345 is not an ErrorMap code, so it falls back to UNKNOWN_ERROR's text.
        assertEquals(ErrorMap.UNKNOWN_ERROR.getLocalizedDescription(), ErrorMap.getLocalizedDescription(-12345));
        // A known code, BAD_REQUEST, has localized text that is not empty.
        assertTrue(ErrorMap.getLocalizedDescription(ErrorMap.BAD_REQUEST.getCode()).length() > 0);
    }
}
