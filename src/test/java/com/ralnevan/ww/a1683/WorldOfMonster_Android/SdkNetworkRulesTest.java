/*
 * Checks two ways the SDK's requests fail, each through the error handed to the caller's callback.
 * A password reset for an email PlatformServer does not know comes back as a ServerError with the
 * server's code and text. With no active network, a guest registration fails with
 * NETWORK_UNAVAILABLE and the server records no user.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.Launcher;
import standin.PlatformServer;

/** How the SDK's requests fail: the server's error answer, and no network at all. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class SdkNetworkRulesTest {

    @Rule
    public final StandInRule standIns = new StandInRule();

    @Test
    public void serverErrorAnswerReachesTheCallerAsServerError() throws Exception {
        standIns.startApp();
        AtomicReference<Error> failure = new AtomicReference<>();

        Ralnevan.__private.forgotPasswordForEmail("nobody@example.com", (status, error) -> failure.set(error));
        StandInRule.await(() -> failure.get() != null);

        assertTrue(failure.get() instanceof ServerError);
        // The code and description are the ones the server answered with.
        assertEquals(404, failure.get().getCode());
        assertEquals("no such user", failure.get().getDescription());
    }

    @Test
    public void withoutNetworkNoRequestIsSentAndTheCallerHearsNetworkUnavailable() throws Exception {
        Activity activity = standIns.startApp();
        // A null active network makes the device report no connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AtomicReference<Error> failure = new AtomicReference<>();

        Ralnevan.__private.registerGuestUser((status, error) -> failure.set(error));
        StandInRule.await(() -> failure.get() != null);

        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), failure.get().getCode());
        // An empty user list shows the registration never reached the server.
        assertTrue(PlatformServer.users().isEmpty());
    }
}
