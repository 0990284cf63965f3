/*
 * Checks rules of the API client, JSON parser, media file choice, version comparison and state
 * manager, with the StandInServer started once before the class runs. The client test sends
 * nothing over the network: Sent records every request the client enqueues, so each assertion
 * reads the URL, method and headers of queue.last(). It then drives the outcome by hand through
 * deliverError with a chosen status code. The other tests call static helpers directly, or build
 * small object trees and compare the results or an ordered log of callbacks.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.zennevan.actavatv.app.etvnet.api.EtvRestClient;
import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.BookmarkFolder;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;
import com.zennevan.actavatv.app.etvnet.api.domain.File;
import com.zennevan.actavatv.app.etvnet.api.domain.Genre;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.tv.state.AbstractState;
import com.zennevan.actavatv.app.etvnet.tv.state.State;
import com.zennevan.actavatv.app.etvnet.tv.state.StateManager;
import com.zennevan.actavatv.app.etvnet.tv.util.VersionUtils;
import com.zennevan.actavatv.app.lib.Defines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * StandIn.server() creates the shared server and sets the actavatv.server property only on its
     * first call, so repeating this in every test class costs nothing after the first.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    /** A queue that keeps what the client sends. */
    static class Sent extends RequestQueue {
        /**
         * Typed as the app's own Request subclass because the tests need getRawUrl; the cast in
         * add throws ClassCastException if the client enqueues any other Request type.
         */
        final List<com.zennevan.actavatv.app.etvnet.api.volley.Request<?>> requests =
                new ArrayList<com.zennevan.actavatv.app.etvnet.api.volley.Request<?>>();

        Sent() {
            super(new NoCache(), new BasicNetwork(new HurlStack()));
        }

        @Override
        public <T> Request<T> add(Request<T> request) {
            requests.add((com.zennevan.actavatv.app.etvnet.api.volley.Request<?>) request);
            return request;
        }

        /**
         * Throws IndexOutOfBoundsException when nothing has been added yet, so every use must
         * follow the client call it inspects.
         */
        com.zennevan.actavatv.app.etvnet.api.volley.Request<?> last() {
            return requests.get(requests.size() - 1);
        }
    }

    /**
     * Wraps an empty-bodied NetworkResponse carrying the given code, so a listener reached through
     * deliverError can read a status such as 201 or 404 and not just see a failure.
     */
    static VolleyError status(int code) {
        return new VolleyError(new NetworkResponse(code, new byte[0], Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void clientBuildsUrlsAndReadsStatusCodes() throws Exception {
        Sent queue = new Sent();
        EtvRestClient client = new EtvRestClient();
        client.setRequestQueue(queue);
        client.setAccessToken("token");
        client.setMp4only(true);
        String base = Defines.ETV_BASE_URL;

        Genre genre = new Genre();
        genre.setId(12L);
        Channel channel = new Channel();
        channel.setId(3L);
        // Genre 12 and page 2: the raw URL holds only the path and format=mp4, which comes from
        // setMp4only(true), while the full URL also carries the paging query; the null sixth
        // argument keeps first_letter out of that query.
        client.getArchive(genre, 2, 20, "on_air", "desc", null, new ApiSessionTest.Answer<com.zennevan.actavatv.app.etvnet.api.domain.ItemPage<Media>>());
        assertEquals(base + "/video/media/archive/12.json?format=mp4", queue.last().getRawUrl());
        assertTrue(queue.last().getUrl().contains("&page=2"));
        assertFalse(queue.last().getUrl().contains("first_letter"));
        // The token set above is sent as a Bearer Authorization header.
        assertEquals("Bearer token", queue.last().getHeaders().get("Authorization"));
        // A server error reaches the caller.
        ApiSessionTest.Answer<com.zennevan.actavatv.app.etvnet.api.domain.ItemPage<Media>> failed = new ApiSessionTest.Answer<com.zennevan.actavatv.app.etvnet.api.domain.ItemPage<Media>>();
        client.getArchive(genre, 2, 20, "on_air", "desc", null, failed);
        // The 500 goes to the second request's listener, and the Answer keeps the VolleyError as
        // its failure.
        queue.last().deliverError(status(500));
        assertTrue(failed.failure instanceof VolleyError);
        client.getChannelNewArrivals(channel, null, 1, 20, "on_air", "desc", "", new ApiSessionTest.Answer<com.zennevan.actavatv.app.etvnet.api.domain.ItemPage<Media>>());
        assertEquals(base + "/video/media/channel/3/new_arrivals.json?format=mp4", queue.last().getRawUrl());
        BookmarkFolder folder = new BookmarkFolder();
        folder.setId(2L);
        client.getBookmarks(folder, 1, 20, new ApiSessionTest.Answer<com.zennevan.actavatv.app.etvnet.api.domain.ItemPage<Media>>());
        assertEquals(base + "/video/bookmarks/folders/2/items.json?format=mp4", queue.last().getRawUrl());

        ApiSessionTest.Answer<Boolean> added = new ApiSessionTest.Answer<Boolean>();
        client.addToBookmarks(5L, added);
        assertEquals(Request.Method.POST, queue.last().getMethod());
        assertEquals(base + "/video/bookmarks/items/5.json", queue.last().getUrl());
        // A 201 arrives through the error path, yet the client is expected to treat it as success,
        // so added.data becomes true.
        queue.last().deliverError(status(201));
        assertTrue(added.data);
        client.removeFromBookmarks(5L, new ApiSessionTest.Answer<Boolean>());
        assertEquals(Request.Method.DELETE, queue.last().getMethod());
        assertEquals(base + "/video/bookmarks/items/5.json", queue.last().getUrl());

        ApiSessionTest.Answer<Boolean> absent = new ApiSessionTest.Answer<Boolean>();
        client.isBookmarked(5L, absent);
        // For isBookmarked a 404 means not bookmarked: the result is false, not a failure. A 500,
        // checked next, leaves data null and reports the error instead.
        queue.last().deliverError(status(404));
        assertFalse(absent.data);
        ApiSessionTest.Answer<Boolean> broken = new ApiSessionTest.Answer<Boolean>();
        client.isBookmarked(5L, broken);
        queue.last().deliverError(status(500));
        assertNull(broken.data);
        assertTrue(broken.failure instanceof VolleyError);
    }

    /**
     * Builds a complete media object that tests copy and then trim by one key. The second file
     * entry has no bitrate.
     */
    static JSONObject media() throws Exception {
        return new JSONObject().put("id", 7).put("name", "Имя").put("short_name", "Имя").put("description", "О")
                .put("rating", 5).put("duration", 90).put("thumb", "t").put("series_num", 0).put("on_air", "2026-01-02 03:04:05")
                .put("watch_status", 2).put("channel", new JSONObject().put("id", 1).put("name", "К"))
                .put("mark", new JSONObject().put("count", 2).put("total", 8)).put("tag", "").put("type", "Container")
                .put("children_count", 3).put("files", new JSONArray().put(new JSONObject().put("format", "mp4").put("bitrate", 800))
                        .put(new JSONObject().put("format", "mp4")));
    }

    @Test
    public void parserKeepsWhatItReadBeforeAMissingField() throws Exception {
        // Nothing sets year or parent, so both stay null; watch_status 2 maps to WATCHED; and only
        // one of the two file entries comes back.
        Media full = JsonParser.parseMedia(media(), false);
        assertNull(full.getYear());
        assertNull(full.getParent());
        assertEquals(Media.WatchStatus.WATCHED, full.getWatchStatus());
        assertEquals(Media.MediaType.Container, full.getType());
        assertEquals(8, full.getMark().getTotal());
        assertEquals(1, full.getFiles().size());

        // Without the channel key, name, which is read before it, is kept, while channel, mark and
        // files stay null. The parser stops at the first missing field but returns what it already
        // filled instead of failing.
        JSONObject noChannel = media();
        noChannel.remove("channel");
        Media partial = JsonParser.parseMedia(noChannel, false);
        assertEquals("Имя", partial.getName());
        assertNull(partial.getChannel());
        assertNull(partial.getMark());
        assertNull(partial.getFiles());

        // An icon of JSONObject.NULL yields a null thumb, and with no current show key the current
        // show is null.
        LiveChannel live = JsonParser.parseLiveChannel(new JSONObject().put("name", "Л").put("id", 1).put("allowed", 1)
                .put("favorite", true).put("live_format", "hls").put("icon", JSONObject.NULL).put("files", new JSONArray()));
        assertNull(live.getThumb());
        assertNull(live.getCurrentShow());
    }

    /**
     * Fills the files field directly, with one File per bitrate in the order given; each Integer
     * is unboxed into int b, so a null bitrate would throw.
     */
    static Media withFiles(String format, Integer... bitrates) {
        Media m = new Media();
        m.files = new ArrayList<File>();
        for (int b : bitrates) m.files.add(new File(format, b));
        return m;
    }

    @Test
    public void preferredFileIsTheClosestBitrateNotAbove() {
        Media mp4 = withFiles("mp4", 400, 800, 1200);
        assertEquals(800, mp4.getPreferredFile(800).getBitrate());
        assertEquals(800, mp4.getPreferredFile(1000).getBitrate());
        assertEquals(400, mp4.getPreferredFile(300).getBitrate());
        Media wmv = withFiles("wmv", 250, 600);
        assertEquals(250, wmv.getPreferredFile(400).getBitrate());
        assertEquals("wmv", wmv.getPreferredFile(1200).getFormat());
        assertEquals(600, wmv.getPreferredFile(1200).getBitrate());

        // LiveChannel applies the same rule to files passed through setFiles: 800 among 400 and
        // 1200 gives 400, an exact 1200 gives 1200, and a lone 800 is returned even when 400 is
        // wanted.
        LiveChannel live = new LiveChannel();
        live.setFiles(withFiles("mp4", 400, 1200).files);
        assertEquals(400, live.getPreferredFile(800).getBitrate());
        assertEquals(1200, live.getPreferredFile(1200).getBitrate());
        live.setFiles(withFiles("mp4", 800).files);
        assertEquals(800, live.getPreferredFile(400).getBitrate());
    }

    @Test
    public void versionsCompareByNumberAndLength() {
        // Parts compare as numbers, not text, so 3.9 is older than 3.10. When one version is a
        // prefix of the other the shorter one is older, as with 3.0 and 3.0.1. Equal versions are
        // not older.
        assertTrue(VersionUtils.isOlderThan("3.0.9", "3.1"));
        assertTrue(VersionUtils.isOlderThan("3.0", "3.0.1"));
        assertTrue(VersionUtils.isOlderThan("3.9", "3.10"));
        assertFalse(VersionUtils.isOlderThan("3.0.9", "3.0.9"));
        assertFalse(VersionUtils.isOlderThan("3.0.9", "0.0"));
    }

    /**
     * A minimal state that logs each enter and exit by name into a shared list; the back flag is
     * logged as a suffix so a return to a parent can be told apart from a fresh entry.
     */
    static class Step extends AbstractState {
        final String name;
        final List<String> log;

        Step(String name, State parent, List<String> log) {
            this.name = name;
            this.log = log;
            // These parent links form the tree that StateManager follows to decide which states to
            // exit and which to enter.
            setParent(parent);
        }

        @Override
        public void onEnter(boolean back) {
            log.add("enter " + name + (back ? " back" : ""));
        }

        @Override
        public void onExit() {
            log.add("exit " + name);
        }

        public void nextPage() {
        }

        public void prevPage() {
        }
    }

    @Test
    public void stateManagerExitsAndEntersAlongTheTree() {
        // Expected order: entering a child of the current state only enters it; moving to a
        // sibling exits the child first; going from sibling to root exits sibling and re-enters
        // root with back set; jumping to an unrelated root exits root before entering other. On
        // every move the exits come before the enter.
        List<String> log = new ArrayList<String>();
        Step root = new Step("root", null, log);
        Step child = new Step("child", root, log);
        Step sibling = new Step("sibling", root, log);
        Step other = new Step("other", null, log);
        StateManager states = new StateManager();
        states.enter(root);
        states.enter(child);
        states.enter(sibling);
        states.enter(root);
        states.enter(other);
        assertEquals(Arrays.asList("enter root", "enter child", "exit child", "enter sibling",
                "exit sibling", "enter root back", "exit root", "enter other"), log);
    }
}
