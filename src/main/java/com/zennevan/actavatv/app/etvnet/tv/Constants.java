/*
 * Holds app-wide OAuth settings, the list of permission scopes to request, an animation duration
 * and a table of live offsets keyed by number with display names. getScopeString turns the scope
 * list into one string.
 */
package com.zennevan.actavatv.app.etvnet.tv;

import android.util.SparseArray;

import com.zennevan.actavatv.app.lib.Defines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Constants {
    public static final String AUTHORIZE_URL = Defines.AUTHORIZE_URL;
    public static final String TOKEN_URL = Defines.OAUTH_TOKEN;
    public static final String UPDATE_INFO_URL = Defines.UPDATE_INFO_URL;
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String REDIRECT_URI = "etvnet://oauth2";
    /**
     * Not final and mutable: anything added or removed before getScopeString runs changes its
     * output.
     */
    public static List<String> SCOPES = new ArrayList<String>(Arrays.asList(new String[]{
        "com.etvnet.media.browse",
        "com.etvnet.media.bookmarks",
        "com.etvnet.media.watch",
        "com.etvnet.media.history",
        "com.etvnet.media.live",
        "com.etvnet.media.fivestar",
        "com.etvnet.media.comments",
        "com.etvnet.persons",
        "com.etvnet.notifications"
    }));
    public static final int ANIMATION_DURATION = 1000;

    /**
     * Keys go in rising order, so each append lands at the end without re-sorting; TimezoneAdapter
     * reads them in this key order.
     */
    public static final SparseArray<String> LIVE_OFFSETS = new SparseArray<String>(5);
    static {
        LIVE_OFFSETS.append(0, "Москва");
        LIVE_OFFSETS.append(8, "Нью Йорк");
        LIVE_OFFSETS.append(9, "Чикаго");
        LIVE_OFFSETS.append(10, "Денвер");
        LIVE_OFFSETS.append(11, "Лос Анджелес");
    }

    /**
     * Puts a single space only while another element follows, so there is never a trailing space;
     * e.g. [a, b, c] gives "a b c", and an empty list gives an empty string.
     */
    public static String getScopeString() {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = SCOPES.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (iter.hasNext()) builder.append(" ");
        }
        return builder.toString();
    }
}
