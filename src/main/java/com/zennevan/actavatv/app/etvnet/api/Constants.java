/*
 * Gathers the OAuth client settings: endpoints taken from Defines, a fixed redirect URI and the
 * permission scope list. getScopeString joins that list into one space-separated string, the form
 * an OAuth scope parameter takes.
 */
package com.zennevan.actavatv.app.etvnet.api;

import android.util.Log;

import com.zennevan.actavatv.app.lib.Defines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Constants {

    private static final String LOG_TAG = "Constants";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    public static final String AUTHORIZE_URL = Defines.AUTHORIZE_URL;
    public static final String TOKEN_URL = Defines.OAUTH_TOKEN;

    public static final String REDIRECT_URI = "etvnet://oauth2";

    /**
     * Public, static and not final, so the list can be changed or replaced at run time;
     * getScopeString reads whatever it holds when it is called.
     */
    public static List<String> SCOPES =
            new ArrayList<String>(Arrays.asList(
                    "com.etvnet.media.browse",
                    "com.etvnet.media.bookmarks",
                    "com.etvnet.media.watch",
                    "com.etvnet.media.history",
                    "com.etvnet.media.live",
                    "com.etvnet.media.fivestar",
                    "com.etvnet.media.comments",
                    "com.etvnet.persons",
                    "com.etvnet.notifications"
            ));

    /**
     * Joins the scopes with single spaces and no trailing separator, e.g. [a, b] gives "a b"; an
     * empty list gives an empty string. The result is also logged at info level.
     */
    public static String getScopeString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> iter = SCOPES.iterator(); iter.hasNext(); ) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append(" ");
            }
        }
        Log.i(LOG_TAG, "builder: " + builder.toString());
        return builder.toString();
    }
}
