/*
 * Robolectric tests that drive the app's activities and its EtvRestClient against the server that
 * StandIn.server() starts before the class. They then check the tokens, settings, fragments and
 * intents the app leaves behind. Answer collects a callback's result, and its get() polls through
 * StandIn.waitFor until the result arrives, so asynchronous calls read in order. The server's
 * state carries over between tests in one JVM: expired tokens, grants and its log of requests.
 * Tests therefore take baselines or reset counters before asserting.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.zennevan.actavatv.app.etvnet.api.ApiCallback;
import com.zennevan.actavatv.app.etvnet.api.EtvRestClient;
import com.zennevan.actavatv.app.etvnet.api.OnUnauthenticatedHandler;
import com.zennevan.actavatv.app.etvnet.api.domain.BookmarkFolder;
import com.zennevan.actavatv.app.etvnet.api.domain.HardcodedMessage;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveScheduleItem;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.auth.AuthenticationActivity;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.UpdateFragment;
import com.zennevan.actavatv.app.lib.Defines;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiSessionTest {

    /**
     * Runs once before any test, so every test talks to the same server and sees what earlier
     * tests left there.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    /** What a client call hands to its callback. */
    static class Answer<T> extends ApiCallback<T> {
        /**
         * volatile because the callbacks and get() may run on different threads, and get() polls
         * these fields.
         */
        volatile T data;
        volatile Throwable failure;

        @Override
        public void onSuccess(T data) {
            this.data = data;
        }

        @Override
        public void onFailure(Throwable e) {
            failure = e;
        }

        /**
         * Returns data, which is null after a failure, so a failed call shows up as a
         * NullPointerException in the assertion that reads it.
         */
        T get() throws Exception {
            StandIn.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return data != null || failure != null;
                }
            });
            return data;
        }
    }

    /**
     * Opens the browser through VodTest, checks the first titles and menu, and idles the main
     * looper so the opening requests settle.
     */
    static EtvnetandroidActivity idleBrowser() throws Exception {
        EtvnetandroidActivity vod = VodTest.browser();
        VodTest.exactly(vod.getMediaGridView(), "Август", "Берег", "Зима", "Дом у реки");
        VodTest.shows(vod.getMenuListView(), "Выбор редакции");
        shadowOf(Looper.getMainLooper()).idle();
        // Requests left unanswered by earlier tests of this JVM would keep the shared count up.
        Field counter = EtvRestClient.class.getDeclaredField("counter");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        return vod;
    }

    static int tokenCalls() {
        int n = 0;
        // Loops over an array copy of the server's request log, so requests arriving meanwhile do
        // not disturb the count.
        for (String r : StandIn.server.requests.toArray(new String[0])) if (r.equals("POST /auth/oauth/token")) n++;
        return n;
    }

    @Test
    public void rejectedTokenIsRefreshedOnceForAllWaitingRequests() throws Exception {
        final EtvnetandroidActivity vod = idleBrowser();
        String token = Defines.getAccessToken(vod);
        // From here on the server rejects the token the browser is using.
        StandIn.server().expire(token);
        // Baseline, so the check below counts only the refreshes caused in this test.
        int refreshes = tokenCalls();

        Answer<HardcodedMessage> message = new Answer<HardcodedMessage>();
        Answer<List<BookmarkFolder>> folders = new Answer<List<BookmarkFolder>>();
        vod.mClient.getHardcodedMessage(message);
        vod.mClient.getBookmarkFolders(folders);
        // Commits pending fragment transactions so that findFragmentByTag can see the busy
        // fragment the client shows.
        vod.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(vod.getSupportFragmentManager().findFragmentByTag("busy_fragment"));
        // Both rejections are in before the first is handled: both wait on the one refresh.
        Thread.sleep(300);

        // get() blocks until each answer arrives. Both succeed with the refreshed token, and a
        // single token call served both requests.
        assertEquals(3L, message.get().id);
        assertEquals(2, folders.get().size());
        assertEquals(refreshes + 1, tokenCalls());
        // The new token is stored both through Defines and in the default preferences under
        // oauth_access_token, and the two match.
        assertNotEquals(token, Defines.getAccessToken(vod));
        assertEquals(Defines.getAccessToken(vod), PreferenceManager.getDefaultSharedPreferences(vod).getString("oauth_access_token", ""));
        // The busy fragment goes away once no request is outstanding.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                vod.getSupportFragmentManager().executePendingTransactions();
                return vod.getSupportFragmentManager().findFragmentByTag("busy_fragment") == null;
            }
        });

        // A refresh token the server rejects reaches the unauthenticated handler.
        final boolean[] unauthenticated = {false};
        vod.mClient.setOnUnauthHandler(new OnUnauthenticatedHandler() {
            public void handle() {
                unauthenticated[0] = true;
            }

            public void onNewTokens(String accessToken, String refreshToken) {
            }
        });
        // A refresh token the server does not know, so the refresh after the next rejection fails.
        vod.mClient.setRefreshToken("unknown");
        StandIn.server().expire(Defines.getAccessToken(vod));
        vod.mClient.getHardcodedMessage(new Answer<HardcodedMessage>());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unauthenticated[0];
            }
        });
    }

    @Test
    public void newerUpdateIsOfferedAndOpensTheInstaller() throws Exception {
        // With 3.0.9 stored, no update fragment appears; with 3.1 stored below, one does.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("update_available", "3.0.9").commit();
        EtvnetandroidActivity vod = idleBrowser();
        assertNull(vod.getSupportFragmentManager().findFragmentByTag("update"));

        // A fresh activity is built because the update check runs at setup.
        PreferenceManager.getDefaultSharedPreferences(vod).edit().putString("update_available", "3.1").commit();
        vod = Robolectric.buildActivity(EtvnetandroidActivity.class, new Intent().putExtra("etvnetvod", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        UpdateFragment update = (UpdateFragment) vod.getSupportFragmentManager().findFragmentByTag("update");
        ((AlertDialog) update.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking OK runs onUpdate; idling the looper lets the host start its intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(vod).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer points at etvnet_<version>.apk in the app's files directory, with the
        // version taken from the preference.
        assertEquals(Uri.parse("file://" + vod.getFilesDir().getPath() + "/etvnet_3.1.apk"), install.getData());
    }

    @Test
    public void signInCodeIsExchangedStoredAndOpensTheBrowser() throws Exception {
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        WebView page = (WebView) shadowOf(auth).getContentView();
        // The sign-in page opens at the authorize URL with the client id in the query.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(Defines.AUTHORIZE_URL + "?client_id="));

        HttpURLConnection login = (HttpURLConnection) new URL(Defines.AUTHORIZE_URL
                + "?login=demo&password=demo123&redirect_uri=etvnet://oauth2").openConnection();
        // Redirects are off, so the Location header keeps the redirect carrying the code the
        // server issued for this login.
        login.setInstanceFollowRedirects(false);
        String redirect = login.getHeaderField("Location");
        // An error redirect is not taken over: false lets the WebView load it as is.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "etvnet://oauth2?error=denied"));
        // A code the server refuses brings the sign-in page back.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "etvnet://oauth2?code=unknown"));
        // Polls up to 400 × 50 ms, about 20 s, for the reload that the refused code triggers.
        for (int i = 0; i < 400 && shadowOf(page).getReloadInvocations() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // The real redirect is taken over, which starts the code exchange.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));

        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(auth).getNextStartedActivity();
            Thread.sleep(50);
        }
        // Success opens the browser activity, stores both tokens and finishes the sign-in screen.
        assertEquals(EtvnetandroidActivity.class.getName(), next.getComponent().getClassName());
        String token = Defines.loadSettingsParam("access_token", "", auth);
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(auth).getString("oauth_access_token", ""));
        assertFalse(Defines.loadSettingsParam("refresh_token", "", auth).equals(""));
        assertTrue(auth.isFinishing());

        // Nothing hands on the etvnetvod entitlement: the browser opens on its warning.
        EtvnetandroidActivity vod = Robolectric.buildActivity(EtvnetandroidActivity.class, next).create().get();
        assertEquals(vod.getString(R.string.etvnetvodmessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bootOpensTheLauncher() {
        // The test expects the app to answer ACTION_BOOT_COMPLETED by starting Global.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Global.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void callsNoScreenMakesYetReachTheirEndpoints() throws Exception {
        // Grants the LOGIN account "basic" on the server before the browser opens.
        StandIn.server().grant(StandIn.LOGIN, "basic");
        EtvnetandroidActivity vod = idleBrowser();
        EtvRestClient client = vod.mClient;

        Answer<HardcodedMessage> message = new Answer<HardcodedMessage>();
        client.getHardcodedMessage(message);
        // The message call returns the server's welcome text.
        assertEquals("Добро пожаловать в Видео Архив", message.get().message);

        Answer<LiveChannel> channel = new Answer<LiveChannel>();
        // Channel 101 comes back with its name, three files and a current show.
        client.getLiveChannel(0, 101L, channel);
        assertEquals("Первый", channel.get().getName());
        assertEquals(3, channel.get().files.size());
        assertNotNull(channel.get().getCurrentShow());

        Answer<List<LiveScheduleItem>> schedule = new Answer<List<LiveScheduleItem>>();
        client.getLiveScheduleList(0, 101L, null, schedule);
        // The schedule holds seven entries, exactly one of them marked as the current show.
        assertEquals(7, schedule.get().size());
        int current = 0;
        for (LiveScheduleItem item : schedule.get()) if (item.currentShow) current++;
        assertEquals(1, current);

        Answer<Boolean> added = new Answer<Boolean>();
        // Adding 102 to the bookmarks makes a later read of that channel report it as favourite,
        // and removing it afterwards succeeds.
        client.addToLiveBookmarks(102L, added);
        assertTrue(added.get());
        Answer<LiveChannel> favourite = new Answer<LiveChannel>();
        client.getLiveChannel(0, 102L, favourite);
        assertTrue(favourite.get().isFavorite());
        Answer<Boolean> removed = new Answer<Boolean>();
        client.removeFromLiveBookmarks(102L, removed);
        assertTrue(removed.get());

        Answer<String> watch = new Answer<String>();
        client.getWatchUrl(1002L, "mp4", 800, "hls", false, false, watch);
        // Waits for the watch URL so the watch is recorded before the history is read.
        watch.get();
        Answer<ItemPage<Media>> history = new Answer<ItemPage<Media>>();
        client.getWatchHistory(1, 20, history);
        boolean seen = false;
        // |= keeps seen true once media 1002 appears with STARTED status.
        for (Media m : history.get().getItems()) seen |= m.getId() == 1002L && m.getWatchStatus() == Media.WatchStatus.STARTED;
        assertTrue(seen);
    }
}
