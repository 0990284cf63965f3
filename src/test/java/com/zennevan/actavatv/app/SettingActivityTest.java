/*
 * Tests the settings screen against the shared server: the time zone and quality spinners,
 * preselection from the account's settings, saving both locally and to the account, and the guard
 * against an empty login or password. open() builds the activity and waits until the quality
 * spinner has an adapter, which marks the end of its loading. Only after that are the selections
 * meaningful.
 */
package com.zennevan.actavatv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.zennevan.actavatv.app.lib.Defines;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.server();
    }

    static SettingActivity open() throws Exception {
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Spinner) settings.findViewById(R.id.spinner_quality)).getAdapter() != null;
            }
        });
        return settings;
    }

    @Test
    public void savedSettingsArePostedAndPreselected() throws Exception {
        StandIn.home();
        SettingActivity settings = open();
        Spinner zones = (Spinner) settings.findViewById(R.id.spinner);
        Spinner qualities = (Spinner) settings.findViewById(R.id.spinner_quality);
        // Three zones are offered, and the entries selected first match the account's settings on
        // the server, Europe/Moscow and high, which the end of this test restores.
        assertEquals(3, zones.getAdapter().getCount());
        assertEquals("Москва", zones.getSelectedItem());
        assertEquals("Высокое", qualities.getSelectedItem());

        // Zone index 1 maps to America/New_York and quality index 2 to low, as the saved values
        // then show. Saving writes local settings at once, but the post to the account finishes
        // later, hence the wait on the server's account.
        zones.setSelection(1);
        qualities.setSelection(2);
        settings.findViewById(R.id.setting_button_save).performClick();
        assertEquals("America/New_York", Defines.loadSettingsParam("timeshift", "", settings));
        assertEquals("low", Defines.loadSettingsParam("live_quality", "", settings));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return StandIn.server().account(StandIn.LOGIN).getJSONObject("settings").getString("live_quality").equals("low");
            }
        });

        // The stand-in now answers the saved settings, and a new screen preselects them.
        Defines.setSettingsParam("timeshift", "", settings);
        settings = open();
        assertEquals("Нью Йорк", ((Spinner) settings.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("Низкое", ((Spinner) settings.findViewById(R.id.spinner_quality)).getSelectedItem());
        assertEquals(StandIn.LOGIN, ((EditText) settings.findViewById(R.id.setting_login)).getText().toString());
        // Puts the account's first settings back on the shared server, so later tests again find
        // the first zone and high quality preselected.
        StandIn.server().account(StandIn.LOGIN).put("settings", new org.json.JSONObject()
                .put("tz_name", "Europe/Moscow").put("live_quality", "high"));
    }

    @Test
    public void emptyLoginIsNotSavedAndGoesBackHome() throws Exception {
        StandIn.home();
        SettingActivity open = open();
        ((EditText) open.findViewById(R.id.setting_password)).setText("");
        open.findViewById(R.id.setting_button_save).performClick();
        assertEquals(open.getString(R.string.login_and_passwd_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(StandIn.PASSWORD, Defines.loadSettingsParam("password", "", open));

        // With an empty login and password provisioned, the screen does not stay open: during
        // setup it shows the same toast, starts Global and finishes itself.
        StandIn.global("", "");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(settings.getString(R.string.login_and_passwd_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(Global.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
