/*
 * Tests how ServiceHandler and Defines recover when the server rejects the access token or the app
 * loses it, and how settings are kept. Each test starts from StandIn.home(), which launches Global
 * and waits until a token is stored. It then tells the shared server to expire tokens, or
 * overwrites stored settings, and checks either the result of a plain category-list call or
 * settings polled while the main looper runs.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zennevan.actavatv.app.lib.Defines;
import com.zennevan.actavatv.app.lib.ServiceHandler;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceHandlerTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    /**
     * Makes a GET of the category list through ServiceHandler for the given activity and returns
     * the response text; the tests below expect either a JSON body with data or the marker
     * show_login_box.
     */
    static String categories(Global global) {
        return new ServiceHandler().makeServiceCall(Defines.ETV_CATEGORY_LIST, ServiceHandler.GET, false, global);
    }

    @Test
    public void rejectedTokenIsRefreshedElseLoggedInAgainElseLoginBox() throws Exception {
        Global global = StandIn.home();
        String token = Defines.getAccessToken(global);

        // A rejected token: refreshed with the stored refresh token, and the call replayed.
        StandIn.server().expire(token);
        assertTrue(new JSONObject(categories(global)).has("data"));
        assertNotEquals(token, Defines.getAccessToken(global));

        // The refresh rejected too: a new login with the stored login and password.
        StandIn.server().expire(Defines.getAccessToken(global));
        // An unknown refresh token makes the refresh fail, so only the stored login and password
        // can obtain a new token.
        Defines.setSettingsParam("refresh_token", "unknown", global);
        assertTrue(new JSONObject(categories(global)).has("data"));

        // Both rejected.
        StandIn.server().expire(Defines.getAccessToken(global));
        Defines.setSettingsParam("refresh_token", "unknown", global);
        Defines.setSettingsParam("password", "wrong", global);
        // With both the refresh token and the password rejected, the call gives up and returns
        // show_login_box instead of JSON.
        assertEquals("show_login_box", categories(global));
    }

    @Test
    public void aClearedTokenIsFetchedAgainWithTheRefreshToken() throws Exception {
        final Global global = StandIn.home();
        String token = Defines.getAccessToken(global);
        // Clearing the token is expected to start a fetch in the background; the wait polls the
        // stored access_token until it is no longer empty.
        Defines.setAccessToken(global, "");
        assertEquals("", Defines.getAccessToken(global));
        StandIn.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !Defines.loadSettingsParam("access_token", "", global).equals("");
            }
        });
        assertNotEquals(token, Defines.getAccessToken(global));
        // The server's request log shows that the new token came from a POST to the OAuth token
        // endpoint.
        assertTrue(StandIn.server.requests.contains("POST /auth/oauth/token"));
    }

    @Test
    public void aRejectedRefreshTokenGivesWayToTheStoredLogin() throws Exception {
        final Global global = StandIn.home();
        Defines.setAccessToken(global, "");
        Defines.setSettingsParam("refresh_token", "unknown", global);
        // With an empty token and an unknown refresh token, this call starts the refresh that
        // fails; the test then waits until the rejected refresh token is cleared from settings.
        Defines.getAccessToken(global);
        StandIn.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Defines.loadSettingsParam("refresh_token", "", global).equals("");
            }
        });
        // The launcher, started again, signs in with the stored login and gets a token.
        StandIn.home();
    }

    @Test
    public void settingsKeepValuesAndAnswerTheDefaultForUnsetKeys() throws Exception {
        Global global = StandIn.home();
        // An unset key returns the default passed in.
        assertEquals("Europe/Moscow", Defines.loadSettingsParam("timeshift", "Europe/Moscow", global));
        Defines.setSettingsParam("timeshift", "America/New_York", global);
        // The value is read back here with a null context, so stored settings do not depend on the
        // activity they were written through.
        assertEquals("America/New_York", Defines.loadSettingsParam("timeshift", "Europe/Moscow", null));
    }
}
