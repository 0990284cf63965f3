package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    static String tile(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void homeGetsATokenAndOpensChannels() throws Exception {
        Global global = StandIn.global(StandIn.LOGIN, StandIn.PASSWORD).get();
        GridView grid = (GridView) global.findViewById(R.id.gridview);
        GridView bottom = (GridView) global.findViewById(R.id.bottom_gridview);
        assertEquals("Каналы", tile(grid, 0));
        assertEquals("Видео Архив", tile(grid, 1));
        assertEquals("Настройки APP", tile(bottom, 0));
        assertEquals("Настройки", tile(bottom, 1));

        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent next = shadowOf(global).getNextStartedActivity();
        assertEquals(ChannelList.class.getName(), next.getComponent().getClassName());
    }
}
