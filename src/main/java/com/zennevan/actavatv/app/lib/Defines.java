/*
 * Static constants and helpers shared across the app. Host constants are resolved once at class
 * load through host(), and every URL below is built from them at the same time. Settings live in a
 * private SharedPreferences file named "settings", read and written through loadSettingsParam and
 * setSettingsParam. getAccessToken reads the stored token and, when it is empty, starts fetching
 * one so that a later call finds it.
 */
package com.zennevan.actavatv.app.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zennevan.actavatv.app.Global;

/**
 * Server addresses, device facts, remote keys and the app's stored settings.
 */
public class Defines
{
	/**
	 * The system property "actavatv.server" (e.g. http://127.0.0.1:8080) replaces every host
	 * below; unset, the hosts named here stay.
	 */
	public static final String SERVER = System.getProperty("actavatv.server");

	/**
	 * Static fields initialise in textual order, so SERVER, declared above, has already been read
	 * here. Declared below, it would still be null and every host would keep its own name.
	 */
	public static final String API_HOST = host("https://secure.etvnet.com");
	public static final String ACCOUNTS_HOST = host("https://accounts.etvnet.com");
	public static final String OPERATOR_HOST = host("https://tvauth.example");
	public static final String STATIC_HOST = host("http://static.etvnet.com");

	public static final String CID = "YOUR_CLIENT_ID";
	public static final String C_SEC = "YOUR_CLIENT_SECRET";

	/**
	 * The URLs are concatenated at class load, so with SERVER set they all start with it:
	 * ETV_BASE_URL becomes SERVER + "/api/v3.0".
	 */
	public static final String ETV_BASE_URL = API_HOST + "/api/v3.0";
	public static final String NEW_ETV_BASE_URL = ETV_BASE_URL + "/video";
	public static final String ETV_CATEGORY_LIST = NEW_ETV_BASE_URL + "/live/category.json";
	public static final String ETV_CHANNEL_LIST = NEW_ETV_BASE_URL + "/live/category/{category_id}.json";
	public static final String ETV_CHANNEL_FLIST = NEW_ETV_BASE_URL + "/live/channels.json";
	public static final String ETV_CHANNEL_FNEWLIST = NEW_ETV_BASE_URL + "/live/channels.json";
	public static final String ETV_GET_LIVE_URL = NEW_ETV_BASE_URL + "/live/watch/{channel_id}.json";
	public static final String ETV_SCHEDULE_BY_CID = NEW_ETV_BASE_URL + "/live/schedule/{cid}.json";

	public static final String AUTHORIZE_URL = ACCOUNTS_HOST + "/auth/oauth/authorize";
	public static final String OAUTH_TOKEN = ACCOUNTS_HOST + "/auth/oauth/token";
	public static final String UPDATE_INFO_URL = STATIC_HOST + "/android/updates.json";

	/**
	 * CID is appended once at class load, so the client id is fixed in this URL.
	 */
	public static final String AUTH_URL = OPERATOR_HOST + "/tv/auth.json?client_id=" + CID;
	/**
	 * {username}, {password}, {login} and {version} are placeholders for callers to replace;
	 * ChannelsCategories fills the first two with Uri-encoded values.
	 */
	public static final String MSG_URL = OPERATOR_HOST + "/tv/message.json?u={username}&p={password}";
	public static final String MSG_URL_CONFIRM = OPERATOR_HOST + "/tv/message/confirm.json";
	public static final String UPDATE_URL_API = OPERATOR_HOST + "/tv/update.json?login={login}&version={version}";
	public static final String UPDATE_URL = OPERATOR_HOST + "/tv/update.json?login={login}&version={version}";
	public static final String UPDATE_PATH = OPERATOR_HOST + "/tv/files/";
	public static final String ETV_TIMEZONES = OPERATOR_HOST + "/tv/timezones.json";
	public static final String GET_UPDSTTINGS = OPERATOR_HOST + "/tv/settings.json?u={username}&p={password}";
	public static final String UPDSTTINGS = OPERATOR_HOST + "/tv/settings/update.json";
	public static final String PULT_URL = OPERATOR_HOST + "/tv/pult.json?u={username}&p={password}";
	public static final String TIME_BY_ZONE_URL = OPERATOR_HOST + "/tv/time.json?u={username}&p={password}";
	public static final String WIDGET_URL = OPERATOR_HOST + "/tv/widget.html";

	/**
	 * Copied from Build once, when the class loads.
	 */
	public static final String DEVICE_BOARD = Build.BOARD;
	public static final String DEVICE_BRAND = Build.BRAND;
	public static final String DEVICE_HARDWARE = Build.HARDWARE;
	public static final String DEVICE_ID = Build.ID;
	public static final String DEVICE_MANUFACTURER = Build.MANUFACTURER;
	public static final String DEVICE_MODEL = Build.MODEL;
	public static final String DEVICE_NAME = Build.DEVICE;
	public static final String DEVICE_PRODUCT = Build.PRODUCT;

	public static final int KEY_MENU = KeyEvent.KEYCODE_MENU;
	public static final int KEY_MUTE = KeyEvent.KEYCODE_VOLUME_MUTE;
	public static final int KEY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

	private static String host(String name) {
		return SERVER == null ? name : SERVER;
	}

	private static SharedPreferences settings(Context context) {
		// Callers hand in null where they have no context of their own; the launcher's stands in.
		Context c = context != null ? context : Global.getInstance();
		// MODE_PRIVATE keeps the file readable only by this app.
		return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static String loadSettingsParam(String key, String def, Context context) {
		return settings(context).getString(key, def);
	}

	public static void setSettingsParam(String key, String value, Context context) {
		// commit writes synchronously before returning, so a read right after sees the value; its
		// boolean result is ignored.
		settings(context).edit().putString(key, value).commit();
	}

	public static void setAccessToken(Context context, String token) {
		setSettingsParam("access_token", token, context);
	}

	/**
	 * Returns the stored token. With none stored it starts getting one in the background: a
	 * refresh when a refresh token is stored, else a login with the stored login and password.
	 */
	public static String getAccessToken(final Context context) {
		// An absent token reads as "", the value both the check below and the caller test for.
		String token = loadSettingsParam("access_token", "", context);
		if (token.equals("")) {
			// Read on the calling thread before posting, so the choice reflects what was stored at
			// the time of this call.
			final boolean refresh = !loadSettingsParam("refresh_token", "", context).equals("");
			// Posting to the main looper makes the work start from the main thread, whatever
			// thread called getAccessToken.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (refresh) {
						new RefreshAuth() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								// A rejected refresh token is dropped: the next request signs in with the stored login.
								if (result == null) setSettingsParam("refresh_token", "", context);
							}
						}.setContext(context != null ? context : Global.getInstance()).execute();
					} else {
						// The login runs on the AsyncTask thread pool, keeping that work off the
						// main thread.
						AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
							public void run() {
								new ServiceHandler().getNewTokenZennevan(context);
							}
						});
					}
				}
			});
		}
		// With nothing stored the caller gets "" this time; the token is saved by the background
		// work for a later call.
		return token;
	}

	public static boolean isNetworkConnected() {
		return new ServiceHandler().isConnected();
	}

	/**
	 * DPAD center, Enter and numpad Enter all count, covering both remotes and keyboards.
	 */
	public static boolean isEnterKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
	}

	public static void widgetCreate(WebView widget) {
		// JavaScript is on and the background transparent, so the loaded page draws over whatever
		// lies behind the WebView.
		widget.getSettings().setJavaScriptEnabled(true);
		widget.setBackgroundColor(Color.TRANSPARENT);
		widget.loadUrl(WIDGET_URL);
	}
}
