/*
 * Robolectric tests that drive the VOD browser activity through its menu list, media grid,
 * buttons, dialogs and callbacks, then check what the grid, menu, breadcrumb and pagination label
 * show. Each test starts from browser(), and standIn() prepares the server once for the whole
 * class. Grid contents are never read straight after an action: shows() and exactly() first hand a
 * condition to StandIn.waitFor and read the adapter only afterwards. Entries are compared as the
 * String.valueOf of each adapter item. The last test also plays a live channel and feeds the
 * player's result back into the browser.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;
import com.zennevan.actavatv.app.etvnet.tv.dialogs.SearchDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    /** The VOD browser as Global opens it for a user who paid for it. */
    static EtvnetandroidActivity browser() throws Exception {
        StandIn.home();
        // setup() takes the activity through create, start and resume before get() returns it, so
        // the first load has already been started.
        return Robolectric.buildActivity(EtvnetandroidActivity.class, new Intent().putExtra("etvnetvod", true)).setup().get();
    }

    /** What the grid shows once it holds the given first entries. */
    static List<String> shows(final GridView grid, final String... first) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> names = names(grid);
                // Prefix match. For example, first = {"Зима"} is met by a 20-entry grid that
                // starts with Зима. The size test comes first so subList cannot throw while the
                // grid is still shorter than first.
                return names.size() >= first.length && names.subList(0, first.length).equals(Arrays.asList(first));
            }
        });
        // The grid is read again after the wait, so the result can hold more entries than first;
        // callers assert on its size.
        return names(grid);
    }

    /** The grid once it shows exactly these entries. */
    static List<String> exactly(final GridView grid, final String... names) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Equal lists, so order and count must both match; an extra or late entry keeps
                // the wait going.
                return names(grid).equals(Arrays.asList(names));
            }
        });
        return names(grid);
    }

    static List<String> names(GridView grid) {
        List<String> out = new ArrayList<String>();
        // A grid with no adapter yet gives an empty list instead of failing, so waiting can begin
        // before the first load.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // The item's toString is what gets compared; a null item becomes "null".
            out.add(String.valueOf(grid.getAdapter().getItem(i)));
        }
        return out;
    }

    static void pick(GridView grid, int position) {
        // Passes no view and id 0, so only the position distinguishes one click from another.
        grid.performItemClick(null, position, 0);
    }

    static String crumb(EtvnetandroidActivity vod) {
        return vod.getBreadCrumb().getText().toString();
    }

    static String pages(EtvnetandroidActivity vod) {
        return ((android.widget.TextView) vod.findViewById(R.id.paginationView)).getText().toString();
    }

    @Test
    public void mainPageSubmenuAndPages() throws Exception {
        EtvnetandroidActivity vod = browser();
        exactly(vod.getMediaGridView(), "Август", "Берег", "Зима", "Дом у реки");
        // The menu holds seven entries; only its first two are pinned.
        assertEquals(7, shows(vod.getMenuListView(), "Выбор редакции", "Стоит посмотреть").size());
        assertEquals("Все > Выбор редакции", crumb(vod));

        // Position 2 is the third menu entry, which the breadcrumb then names Лучшее 100.
        pick(vod.getMenuListView(), 2);
        // Twenty entries on the first page and three on the second match the labels 1 / 2 and 2 /
        // 2 checked below.
        assertEquals(20, shows(vod.getMediaGridView(), "Зима", "Мост", "Water World").size());
        assertEquals("Все > Лучшее 100", crumb(vod));
        assertEquals("1 / 2", pages(vod));
        vod.getNextPageBtn().performClick();
        exactly(vod.getMediaGridView(), "Остров", "Вокзал", "Небо");
        assertEquals("2 / 2", pages(vod));
        vod.getPrevPageBtn().performClick();
        // Returning to page one is checked by its first entry only.
        shows(vod.getMediaGridView(), "Зима");
        assertEquals("1 / 2", pages(vod));
    }

    @Test
    public void genresNarrowSortAndGoBack() throws Exception {
        EtvnetandroidActivity vod = browser();
        shows(vod.getMediaGridView(), "Август");
        vod.findViewById(R.id.ArchiveBtn).performClick();
        exactly(vod.getMenuListView(), "Кино", "Сериалы", "Документальные");
        // getView with a null convertView builds a fresh row, so the count label shown for Кино
        // can be read without a layout pass; the 12 matches the number of Кино entries asserted
        // after picking it.
        assertEquals("12", ((android.widget.TextView) vod.getMenuListView().getAdapter().getView(0, null, vod.getMenuListView())
                .findViewById(R.id.titleCount)).getText().toString());
        assertEquals(20, shows(vod.getMediaGridView(), "Зима").size());

        pick(vod.getMenuListView(), 0);
        // Inside a genre, position 0 is ".." and leads back up, which the second pick(..., 0)
        // below relies on.
        exactly(vod.getMenuListView(), "..", "Детям");
        assertEquals(12, shows(vod.getMediaGridView(), "Зима", "Август").size());
        assertEquals("Все > Архив по жанрам > Кино", crumb(vod));

        // Sorts by simple_name ascending and keeps only titles starting with Г, so the grid
        // narrows to two entries.
        vod.onFilter("simple_name", "asc", "Г");
        exactly(vod.getMediaGridView(), "Город", "Гроза");

        pick(vod.getMenuListView(), 0);
        shows(vod.getMenuListView(), "Кино", "Сериалы");
        // Going up through ".." drops the genre from the breadcrumb.
        assertEquals("Все > Архив по жанрам", crumb(vod));
    }

    @Test
    public void channelsThenTheirGenres() throws Exception {
        EtvnetandroidActivity vod = browser();
        shows(vod.getMediaGridView(), "Август");
        vod.findViewById(R.id.ChannelsBtn).performClick();
        exactly(vod.getMenuListView(), "Первый канал", "Россия", "НТВ");
        pick(vod.getMenuListView(), 1);
        exactly(vod.getMediaGridView(), "Дом у реки");
        exactly(vod.getMenuListView(), "..", "Кино", "Сериалы", "Документальные");
        assertEquals("Все > Новинки по каналам > Россия", crumb(vod));
    }

    @Test
    public void bookmarksAndTheirFolders() throws Exception {
        EtvnetandroidActivity vod = browser();
        shows(vod.getMediaGridView(), "Август");
        vod.findViewById(R.id.BookmarksBtn).performClick();
        exactly(vod.getMenuListView(), "Все", "Фильмы", "Детям");
        exactly(vod.getMediaGridView(), "Август", "Water World");
        pick(vod.getMenuListView(), 1);
        exactly(vod.getMediaGridView(), "Август");
        assertEquals("Все > Избранное > Фильмы", crumb(vod));
        pick(vod.getMenuListView(), 0);
        shows(vod.getMediaGridView(), "Август", "Water World");
        assertEquals("Все > Избранное", crumb(vod));
    }

    static EditText editText(View view) {
        // Depth-first search in child order that returns the first EditText found, or null when
        // the tree holds none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void searchDialogShowsMatches() throws Exception {
        EtvnetandroidActivity vod = browser();
        shows(vod.getMediaGridView(), "Август");
        vod.findViewById(R.id.SearchBtn).performClick();
        // A fragment commit runs on the main looper, so the looper is idled first; otherwise
        // findFragmentByTag could still return null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ((SearchDialogFragment) vod.getSupportFragmentManager().findFragmentByTag("search_fragment")).getDialog();
        editText(dialog.getWindow().getDecorView()).setText("вод");
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        exactly(vod.getMediaGridView(), "Water World");
        assertEquals("Все > Поиск: вод", crumb(vod));
    }

    @Test
    public void liveChannelsFavouritesFirstReloadedByDialogsAndPlayed() throws Exception {
        // The "basic" package is granted before the browser opens, so the channels in that package
        // come back as allowed.
        StandIn.server().grant(StandIn.LOGIN, "basic");
        final EtvnetandroidActivity vod = browser();
        shows(vod.getMediaGridView(), "Август");
        // The account's favourite channel, Кинохит, comes first.
        vod.findViewById(R.id.LiveBtn).performClick();
        final GridView live = vod.getLiveChannelListView();
        exactly(live, "Кинохит", "Первый", "Второй");

        vod.onCategoryChange(new LiveCategory(1L, "Эфирные"));
        exactly(live, "Первый", "Второй");
        // Identity of the current adapter, so a reload can be told apart from the list merely
        // staying the same.
        final Object before = live.getAdapter();
        vod.onOffsetChanged(-8);
        assertEquals("Нью Йорк", vod.getTimezoneBtn().getText().toString());
        // The list is loaded again for the zone; the selection below must outlive that load.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Reference comparison: this becomes true only once a new adapter replaces the old
                // one, that is, after the reload for the new zone.
                return live.getAdapter() != before;
            }
        });
        shows(live, "Первый");

        // Position 1 is Второй, whose stream URL ends in 102. The server fills tz from a parameter
        // the request lacked, hence tz=null, and the offset -8 comes from onOffsetChanged.
        live.setSelection(1);
        pick(live, 1);
        Intent player = DetailsTest.started(vod);
        assertEquals(VideoActivityEtvnet.class.getName(), player.getComponent().getClassName());
        assertEquals(StandIn.server.base() + "/stream/live/102.m3u8?format=mp4&bitrate=800&tz=null&offset=-8",
                player.getStringExtra("pre_url"));

        // Up closes the live player, and the browser plays the previous channel.
        VideoActivityEtvnet playing = Robolectric.buildActivity(VideoActivityEtvnet.class, player).setup().get();
        LiveTvTest.key(playing, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(playing.isFinishing());
        // Hands the player's result code and intent to the browser, as the system would when the
        // finished player returns.
        shadowOf(vod).receiveResult(player, shadowOf(playing).getResultCode(), shadowOf(playing).getResultIntent());
        // After Up, the next started player points at channel 101, the entry before 102.
        assertTrue(DetailsTest.started(vod).getStringExtra("pre_url").startsWith(StandIn.server.base() + "/stream/live/101.m3u8?"));
    }
}
