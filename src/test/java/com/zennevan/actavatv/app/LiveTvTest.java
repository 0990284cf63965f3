/*
 * Follows live TV from the categories screen to a category's channel list and into the player,
 * then into its guide page and archive playback. The helpers chain in that order: categories()
 * opens home and the category grid, playing() enters "Кино" and its first channel, and player()
 * waits until a stream URI is set. Channel switches, digit dialling and seeks take effect only
 * after a pause, so tests advance the main looper with after() before polling the URI. Tests
 * change the StandIn account, such as its entitlements, password and remote numbers, and put it
 * back, either in finally blocks or in the @Before method.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zennevan.actavatv.app.lib.sPultChList;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    @Before
    public void paidForBasicChannels() throws Exception {
        StandIn.server().grant(StandIn.LOGIN, "basic");
        StandIn.server().revoke(StandIn.LOGIN, "premium");
    }

    /**
     * A screen that fails to load finishes without setting an adapter. Waiting on either condition
     * keeps a failed load from hanging the poll, and callers then check isFinishing.
     */
    static GridView loaded(final android.app.Activity activity) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null || activity.isFinishing();
            }
        });
        return grid;
    }

    /** Home, then the categories screen, as the user gets there. */
    static ChannelList categories() throws Exception {
        StandIn.home();
        ChannelList list = Robolectric.buildActivity(ChannelList.class).setup().get();
        loaded(list);
        return list;
    }

    /**
     * The player counts as started once its VideoView has a URI, which may come from a later
     * asynchronous request.
     */
    static VideoActivity player(Intent intent) throws Exception {
        final VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return uri(player) != null;
            }
        });
        return player;
    }

    static String uri(VideoActivity player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString();
    }

    /** Categories, the category "Кино", its first channel. */
    static VideoActivity playing() throws Exception {
        // Category 1 is "Кино", and its channel 0 is the one with id 103 that the playing tests
        // start from.
        ChannelList list = categories();
        GlobalTest.enter(loaded(list), 1);
        ChannelListNew channels = Robolectric.buildActivity(ChannelListNew.class, shadowOf(list).getNextStartedActivity()).setup().get();
        GlobalTest.enter(loaded(channels), 0);
        return player(shadowOf(channels).getNextStartedActivity());
    }

    static void waitForUri(final VideoActivity player, final String part) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return uri(player).contains(part);
            }
        });
    }

    /**
     * Calls onKeyDown directly, so the key reaches the player whatever view has focus.
     */
    static void key(VideoActivity player, int keyCode) {
        player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Moves the main looper's clock forward, which runs delayed work such as the 2 s channel
     * switch or the 3 s pause before a dialled number is used.
     */
    static void after(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void categoriesWithRemoteNumbersOpenTheirChannels() throws Exception {
        ChannelList list = categories();
        GridView grid = loaded(list);
        // Loading the categories also fills the remote-number list with four entries, and the
        // entry fetched with 3 carries channel id 103.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Эфирные", GlobalTest.tile(grid, 0));
        assertEquals("Кино", GlobalTest.tile(grid, 1));
        assertEquals(4, sPultChList.getInstance().getPChList().size());
        assertEquals(103, sPultChList.getInstance().getObj(3).getEtvnetid());

        GlobalTest.enter(grid, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ChannelListNew.class.getName(), next.getComponent().getClassName());
        // The "cid" extra passed to the channel list is the category id, "2" for "Кино".
        assertEquals("2", next.getStringExtra("cid"));
    }

    @Test
    public void categoriesLoadForAPasswordWithReservedCharacters() throws Exception {
        Global global = StandIn.home();
        JSONObject demo = StandIn.server().account(StandIn.LOGIN);
        try {
            // The same password is set on the server account and in the app settings so that login
            // succeeds only if the reserved characters survive the request intact. The finally
            // block puts the account password back for the other tests.
            demo.put("password", "p&w d+#1");
            com.zennevan.actavatv.app.lib.Defines.setSettingsParam("password", "p&w d+#1", global);
            final ChannelList list = Robolectric.buildActivity(ChannelList.class).setup().get();
            loaded(list);
            StandIn.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // A non-empty live_quality shows that the settings call went through with that
                    // password. A finishing screen ends the wait on failure instead.
                    return !com.zennevan.actavatv.app.lib.Defines.loadSettingsParam("live_quality", "", list).equals("")
                            || list.isFinishing();
                }
            });
            assertTrue(!list.isFinishing());
            assertEquals(103, sPultChList.getInstance().getObj(3).getEtvnetid());
        } finally {
            demo.put("password", StandIn.PASSWORD);
        }
    }

    @Test
    public void categoriesGoBackAndDropTheTokenWithoutSettings() throws Exception {
        Global global = StandIn.home();
        com.zennevan.actavatv.app.lib.Defines.setSettingsParam("password", "wrong", global);
        // The categories call, running beside the settings call, may fetch a token again: watch the clearing.
        final boolean[] cleared = {false};
        SharedPreferences.OnSharedPreferenceChangeListener watch = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
                // Using |= keeps the flag set even if a later token fetch writes access_token
                // again. Only an empty value counts as the clearing.
                cleared[0] |= key.equals("access_token") && settings.getString(key, null).equals("");
            }
        };
        global.getSharedPreferences("settings", 0).registerOnSharedPreferenceChangeListener(watch);
        final ChannelList list = Robolectric.buildActivity(ChannelList.class).setup().get();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.isFinishing();
            }
        });
        assertTrue(cleared[0]);
    }

    @Test
    public void channelsShowOnlyThoseAllowedAndOpenThePlayer() throws Exception {
        StandIn.home();
        ChannelListNew channels = Robolectric.buildActivity(ChannelListNew.class,
                new Intent().putExtra("cid", "2")).setup().get();
        GridView grid = loaded(channels);
        // With only "basic" granted, category 2 lists just one channel, and entering it passes cid
        // "103" and bitrate "400" to the player.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Кинохит", GlobalTest.tile(grid, 0));

        GlobalTest.enter(grid, 0);
        Intent next = shadowOf(channels).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("103", next.getStringExtra("cid"));
        assertEquals("400", next.getStringExtra("bitrate"));

        // Without "basic" nothing in the category is allowed, so the screen finishes and shows a
        // toast instead of the list.
        StandIn.server().revoke(StandIn.LOGIN, "basic");
        channels = Robolectric.buildActivity(ChannelListNew.class, new Intent().putExtra("cid", "2")).setup().get();
        loaded(channels);
        assertTrue(channels.isFinishing());
        assertEquals("No channel list", ShadowToast.getTextOfLatestToast());

        // Left while the list loads, the screen takes its loading dialog along.
        final java.util.List<Runnable> loads = new java.util.ArrayList<>();
        // Queues the AsyncTask work instead of running it, so the screen is still loading, with
        // its dialog up, when it is destroyed. The override is reset at once so that later tasks
        // run normally.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(loads::add);
        org.robolectric.android.controller.ActivityController<ChannelListNew> left =
                Robolectric.buildActivity(ChannelListNew.class, new Intent().putExtra("cid", "2")).setup();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        left.pause().stop().destroy();
        assertTrue(!loading.isShowing());
        // Runs the held load after the screen is gone and idles the looper, so its late result is
        // delivered to a destroyed activity while the test is still running.
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerPlaysTheLiveUrlOfTheChannel() throws Exception {
        VideoActivity player = playing();
        // The URI is given as the failure message so that a mismatch shows what was actually
        // played.
        assertTrue(uri(player), uri(player).startsWith(StandIn.server.base() + "/stream/live/103.m3u8?"));
        assertTrue(uri(player).contains("bitrate=high&tz=Europe/Moscow&offset=0"));

        // An expired token is refreshed and the request replayed with its quality and zone.
        StandIn.server().expire(com.zennevan.actavatv.app.lib.Defines.getAccessToken(player));
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        after(2);
        waitForUri(player, "/live/102");
        assertTrue(uri(player).contains("bitrate=high&tz=Europe/Moscow&offset=0"));

        // A channel not paid for: the answer carries an error and nothing new plays.
        player.cid = "104";
        // Remote number 4 points to channel 104, which needs "premium", and that was revoked
        // before the test. The sleep between the two looper advances gives the background answer
        // time to come back.
        key(player, KeyEvent.KEYCODE_1);
        player.RunGotoChannel("4");
        after(1);
        Thread.sleep(500);
        after(1);
        assertTrue(uri(player).contains("/live/102"));
    }

    @Test
    public void remoteKeysSwitchChannelsDialNumbersAndMute() throws Exception {
        VideoActivity player = playing();
        // The channel name changes at once, but the stream only switches after the 2 s advance.
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Второй", ((TextView) player.findViewById(R.id.name_of_channel)).getText().toString());
        after(2);
        waitForUri(player, "/live/102");
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        after(2);
        waitForUri(player, "/live/103");

        // Digits add up to a remote number, dialled once the 3 s pause ends.
        key(player, KeyEvent.KEYCODE_0);
        key(player, KeyEvent.KEYCODE_2);
        // Digits pile up on screen as typed, and "02" dials remote number 2, which is channel 102.
        assertEquals("02", ((TextView) player.findViewById(R.id.channel_number)).getText().toString());
        after(3);
        waitForUri(player, "/live/102");

        // In this player, mute acts on STREAM_RING, and destroying the activity lifts it again.
        key(player, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals("MUTE", ((TextView) player.findViewById(R.id.channel_number)).getText().toString());
        // Leaving the player unmutes what it muted.
        android.media.AudioManager audio = (android.media.AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(android.media.AudioManager.STREAM_RING));
        new android.app.Instrumentation().callActivityOnDestroy(player);
        assertTrue(!audio.isStreamMute(android.media.AudioManager.STREAM_RING));
    }

    static Object bridge(final VideoActivity player) throws Exception {
        final android.webkit.WebView guide = (android.webkit.WebView) player.findViewById(R.id.webView);
        // The guide lists the channels that the player loads when it opens.
        final java.lang.reflect.Field channels = VideoActivity.class.getDeclaredField("channel_list_json_array");
        channels.setAccessible(true);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return channels.get(player) != null;
            }
        });
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(guide).getLastLoadDataWithBaseURL() != null;
            }
        });
        // Returns the object the player registered under the name "jsinterface", so tests can call
        // it as the page's script would.
        return shadowOf(guide).getJavascriptInterface("jsinterface");
    }

    static Object call(Object bridge, String name, Object... args) throws Exception {
        // Matches on name only and invokes the first declared method with that name, so overloads
        // cannot be told apart. A missing name throws NoSuchMethodException.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The stream URLs use tz=Europe/Moscow, and a date in another zone could fall on a
        // different day near midnight.
        f.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        return f.format(new Date());
    }

    @Test
    public void guideShowsChannelsAndTheBridgeAnswersAndSwitches() throws Exception {
        VideoActivity player = playing();
        // Второй has no remote number while the guide opens.
        JSONObject demo = StandIn.server().account(StandIn.LOGIN);
        JSONArray pult = demo.getJSONArray("pult");
        // Keeps entries 0, 2 and 3 of the remote numbers and drops entry 1, so "Второй" has no
        // number while the guide is built. The finally block restores the full array.
        demo.put("pult", new JSONArray().put(pult.get(0)).put(pult.get(2)).put(pult.get(3)));
        Object bridge;
        try {
            bridge = bridge(player);
        } finally {
            demo.put("pult", pult);
        }
        String page = shadowOf((android.webkit.WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("data-name='Кинохит' data-id='103'"));
        // The playing channel's number carries the class "active". "Второй", left without a remote
        // number, shows 0.
        assertTrue(page.contains("<div class='number active'>3</div>"));
        assertTrue(page.contains("data-name='Второй' data-id='102' data-i='1' data-group='2'><div class='number '>0</div>"));
        assertTrue(page.contains(">Эфирные</div>"));

        JSONArray shows = new JSONArray((String) call(bridge, "getScheduleJS", "103", today()));
        assertEquals(7, shows.length());
        int current = -1;
        for (int i = 0; i < shows.length(); i++) {
            // The loop keeps the last show flagged current. Every show before it must be recorded,
            // and the show right after it must not be.
            if (shows.getJSONObject(i).getBoolean("current_show")) current = i;
        }
        assertTrue(current >= 0);
        for (int i = 0; i < current; i++) assertTrue(shows.getJSONObject(i).getBoolean("recorded"));
        if (current + 1 < shows.length()) assertTrue(!shows.getJSONObject(current + 1).getBoolean("recorded"));

        JSONArray cinema = new JSONArray((String) call(bridge, "getChannelsByCat", "2"));
        // The second channel of category 2 is listed with id 4 and etvnetid 104.
        assertEquals(4, cinema.getJSONObject(1).getInt("id"));
        assertEquals(104, cinema.getJSONObject(1).getInt("etvnetid"));
        assertTrue(((String) call(bridge, "getDateJS")).startsWith(today() + " "));

        call(bridge, "openChannelJS", "101");
        // The bridge call switches channels through main-thread work, so the looper is idled
        // before the URI is polled.
        shadowOf(Looper.getMainLooper()).idle();
        waitForUri(player, "/live/101");
    }

    @Test
    public void guideOpensWithoutChannelListOrRemoteNumbers() throws Exception {
        Global global = StandIn.home();
        // Neither the channel list nor the remote numbers and zone times can be had.
        com.zennevan.actavatv.app.lib.Defines.setSettingsParam("password", "wrong", global);
        com.zennevan.actavatv.app.lib.Defines.setSettingsParam("refresh_token", "", global);
        com.zennevan.actavatv.app.lib.Defines.setAccessToken(global, "");
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("cid", "103")
                .putExtra("category_id", "2").putExtra("bitrate", "400").putExtra("pre_url", "")).setup().get();
        final android.webkit.WebView guide = (android.webkit.WebView) player.findViewById(R.id.webView);
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(guide).getLastLoadDataWithBaseURL() != null;
            }
        });
        assertTrue(shadowOf(guide).getLastLoadDataWithBaseURL().data.contains("var count_channels = 0;"));
        assertNull(call(shadowOf(guide).getJavascriptInterface("jsinterface"), "getScheduleJS", "103", today()));
    }

    static int offset(VideoActivity player) {
        String u = uri(player);
        // Parses everything after "offset=" as a number, so offset has to be the last query
        // parameter or parseInt throws.
        return Integer.parseInt(u.substring(u.indexOf("offset=") + 7));
    }

    @Test
    public void archiveShowPlaysAtItsOffsetAndSeeksInTenSecondSteps() throws Exception {
        VideoActivity player = playing();
        Object bridge = bridge(player);
        // The schedule is loaded first so that the show index "0" passed to openArchiveProgram
        // refers to that day's list for channel 103.
        call(bridge, "getScheduleJS", "103", today());
        call(bridge, "openArchiveProgram", "0", "103", today());
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !uri(player).contains("offset=0");
            }
        });
        int start = offset(player);
        assertTrue(start > 0);
        assertEquals(start, player.StartArch);
        // The archive show lasts 6 * 3600 = 21600 s.
        assertEquals(6 * 3600, player.DurationArch);

        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        after(2);
        // The offset counts back from now, so two forward steps of 10 s each lower it by 20, and
        // the label shows the total, "+20 сек".
        waitForUri(player, "offset=" + (start - 20));
        assertEquals("+20 сек", ((TextView) player.findViewById(R.id.forward_sec)).getText().toString());

        // Down leaves the archive show for the live stream of the next channel.
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        after(2);
        waitForUri(player, "/live/102");
        assertEquals(0, offset(player));
    }

    static String text(VideoActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void archiveStepsShowTheirShareAndStopBeforeTheShowEnds() throws Exception {
        StandIn.home();
        String live = StandIn.server.base() + "/stream/live/101.m3u8?offset=";
        // The URL ends in offset=5400, one and a half hours back. With the show running from 7200
        // back to 3600, that is (7200 - 5400) / 3600 = 50% through.
        VideoActivity player = player(new Intent().putExtra("cid", "101").putExtra("category_id", "1")
                .putExtra("bitrate", "400").putExtra("pre_url", live + "5400"));
        // A show that started two hours ago and ended one hour ago.
        player.StartArch = 7200;
        player.EndArch = 3600;
        player.DurationArch = 3600;
        // running_Arch is what makes the arrow keys step within the archive show instead of
        // seeking the live stream.
        player.running_Arch = true;
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("50%", text(player, R.id.progress_percent_text));
        assertEquals("+10 сек", text(player, R.id.forward_sec));
        after(2);
        waitForUri(player, "offset=5390");

        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("-10 сек", text(player, R.id.forward_sec));
        after(2);
        waitForUri(player, "offset=5400");

        // From offset 3610, a 10 s step would reach the show's end at 3600. Instead the player
        // shows change_program_archive, and the URI settles at 3630, 30 s before that end.
        player.pre_url = live + "3610";
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(player.getString(R.string.change_program_archive), text(player, R.id.name_of_channel));
        after(2);
        waitForUri(player, "offset=3630");
    }
}
