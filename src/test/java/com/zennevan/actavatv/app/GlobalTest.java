/*
 * Tests the home screen: its tiles and pictures, login with a good or a wrong password, the
 * operator message and its confirmation, and the update download. tile() and picture() render an
 * adapter's view for one position. enter() presses centre on a grid, which is how every test opens
 * a tile.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennevan.actavatv.app.lib.Defines;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    static String tile(GridView grid, int i) {
        // Passing a null convertView makes the adapter build a fresh view, so the text read does
        // not depend on what the grid has laid out.
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text)).getText().toString();
    }

    static int picture(GridView grid, int i) {
        ImageView picture = (ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.picture);
        return shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    /**
     * Focus is requested first so that the centre key goes to a grid that has a selection. A
     * position of -1 leaves no tile selected.
     */
    static void enter(GridView grid, int position) {
        grid.requestFocus();
        grid.setSelection(position);
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void homeGetsATokenAndOpensChannels() throws Exception {
        Global global = StandIn.home();
        GridView grid = (GridView) global.findViewById(R.id.gridview);
        GridView bottom = (GridView) global.findViewById(R.id.bottom_gridview);
        assertEquals("Каналы", tile(grid, 0));
        assertEquals("Видео Архив", tile(grid, 1));
        assertEquals("Настройки APP", tile(bottom, 0));
        assertEquals("Настройки", tile(bottom, 1));
        assertEquals(R.drawable.all_channels1, picture(grid, 0));
        assertEquals(R.drawable.vod, picture(grid, 1));
        assertEquals(R.drawable.settings1, picture(bottom, 1));

        enter(grid, 0);
        Intent next = shadowOf(global).getNextStartedActivity();
        assertEquals(ChannelList.class.getName(), next.getComponent().getClassName());

        // Enter on the bottom row with no tile selected opens nothing.
        enter(bottom, -1);
        assertNull(shadowOf(global).getNextStartedActivity());
        enter(bottom, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(global).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordLeavesNoTokenAndTilesRefuse() throws Exception {
        // Logs in with the test login and a wrong password, and uses the activity without waiting
        // on a token.
        Global global = StandIn.global(StandIn.LOGIN, "wrong").get();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StandIn.server.requests.contains("GET /tv/auth.json");
            }
        });
        // The request log shows only that the auth call was sent. The short sleep gives its failed
        // answer time to be handled before a tile is tried.
        Thread.sleep(300);
        enter((GridView) global.findViewById(R.id.gridview), 0);
        assertNull(shadowOf(global).getNextStartedActivity());
        assertEquals(global.getString(R.string.toast_access_denied), ShadowToast.getTextOfLatestToast());
        // After the failed login the stored access_token reads as empty.
        assertEquals("", Defines.loadSettingsParam("access_token", "", null));
    }

    @Test
    public void operatorMessageIsConfirmedAndEntitlementsHandedOn() throws Exception {
        // The grant is made before home opens so that the account answer already carries etvnetvod
        // and sets global.etvnetvod.
        StandIn.server().grant(StandIn.LOGIN, "etvnetvod");
        final Global global = StandIn.home();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && global.etvnetvod;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Плановые работы в ночь на субботу", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The server records the confirmation only after the dialog's positive button has
                // been clicked.
                return StandIn.server.confirmations.contains("demo:7");
            }
        });
        assertFalse(global.channellive);

        enter((GridView) global.findViewById(R.id.gridview), 1);
        Intent vod = shadowOf(global).getNextStartedActivity();
        assertEquals(EtvnetandroidActivity.class.getName(), vod.getComponent().getClassName());
        // The flag from the account is handed on to the video archive screen as a boolean extra.
        assertTrue(vod.getBooleanExtra("etvnetvod", false));
    }

    @Test
    public void newerUpdateIsFetchedButAnUnsignedOneNotInstalled() throws Exception {
        final Global global = StandIn.home();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StandIn.server.requests.contains("GET /tv/files/actavatv-40.apk");
            }
        });
        // After the download request is seen, the sleep lets the file be written, and idle runs
        // the main-thread callbacks that follow.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The downloaded body is saved as zennevan.apk in external storage.
        File apk = new File(Environment.getExternalStorageDirectory(), "zennevan.apk");
        assertEquals("stand-in update, version 40", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent next;
        // Drains every started intent and expects none of them to be ACTION_VIEW, so nothing was
        // opened for the downloaded file.
        while ((next = shadowOf(global).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }
}
