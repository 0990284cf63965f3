/*
 * All three lookups share getData, which fetches a URL through ServiceHandler and pulls the "data"
 * array out of the JSON answer. Each lookup then maps the array's objects into one of the inner
 * holder classes. The operator URLs carry {username} and {password} placeholders that withUser
 * fills. The calls return only once the answer is in, so callers run them off the main thread.
 */
package com.zennevan.actavatv.app.lib;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote numbers of the channels and the current time of each zone, from the operator's server,
 * and the channels of a live category, from the API.
 */
public class ChannelsCategories
{
	private static final String LOG_TAG = "ChannelsCategories";

	public class PultChList
	{
		final String name;
		final int localid;
		final int etvnetid;

		public PultChList(String name, int localid, int etvnetid)
		{
			this.name = name;
			this.localid = localid;
			this.etvnetid = etvnetid;
		}

		public String getName() {return name;}

		public int getLocalid() {return localid;}

		public int getEtvnetid() {return etvnetid;}
	}

	public class getTimeZonesList
	{
		final String tz;
		final String time;

		public getTimeZonesList(String tz, String time)
		{
			this.tz = tz;
			this.time = time;
		}

		public String getTz() {return tz;}

		/** The zone's current time as yyyy-MM-ddTHH:mm:ss. */
		public String getTimeByZone() {return time;}
	}

	public class ChannelList
	{
		final int id;
		final String name;
		final String icon;
		final int catId;

		public ChannelList(int id, String name, String icon, int catId)
		{
			this.id = id;
			this.name = name;
			this.icon = icon;
			this.catId = catId;
		}

		public int getId() {return id;}

		public String getName() {return name;}

		public String getIcon() {return icon;}

		public int getCatId() {return catId;}
	}

	/**
	 * The "data" array of the answer, or null when there is none.
	 */
	private JSONArray getData(String url)
	{
		ServiceHandler sh = new ServiceHandler();
		String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, false);
		// A "show_login_box" answer counts as no data, the same as no answer at all.
		if (jsonStr == null || jsonStr.equals("show_login_box"))
		{
			return null;
		}
		try {
			// getJSONArray throws when "data" is missing or is not an array, which also ends in
			// the catch and returns null.
			return new JSONObject(jsonStr).getJSONArray("data");
		} catch (JSONException e) {
			Log.i(LOG_TAG, "no data from " + url);
			return null;
		}
	}

	private static String withUser(String url, String login, String password)
	{
		// Uri.encode percent-escapes both values, so a password containing & or spaces stays a
		// single query parameter.
		return url.replace("{username}", Uri.encode(login)).replace("{password}", Uri.encode(password));
	}

	/**
	 * Entries of name, localid (the remote number) and etvnetid (the channel's id at ETVnet).
	 */
	public JSONArray getPultNumbersByChannels(String login, String password) throws IOException
	{
		return getData(withUser(Defines.PULT_URL, login, password));
	}

	public List<PultChList> getPultChannels(String login, String password) throws IOException
	{
		JSONArray data = getPultNumbersByChannels(login, password);
		// null rather than an empty list marks that no data came, unlike getTimeZone.
		if (data == null)
		{
			return null;
		}
		List<PultChList> list = new ArrayList<>();
		try {
			for (int i = 0; i < data.length(); i++)
			{
				JSONObject obj = data.getJSONObject(i);
				list.add(new PultChList(obj.getString("name"), obj.getInt("localid"), obj.getInt("etvnetid")));
			}
		} catch (JSONException e) {
			// A malformed entry stops the loop, but the entries read before it are still returned.
			e.printStackTrace();
		}
		return list;
	}

	public List<getTimeZonesList> getTimeZone(String login, String password) throws IOException
	{
		// With no data the list stays empty, never null.
		List<getTimeZonesList> list = new ArrayList<>();
		JSONArray data = getData(withUser(Defines.TIME_BY_ZONE_URL, login, password));
		if (data != null)
		{
			try {
				for (int i = 0; i < data.length(); i++)
				{
					JSONObject obj = data.getJSONObject(i);
					list.add(new getTimeZonesList(obj.getString("tz_name"), obj.getString("time")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public List<ChannelList> getChannels(int catId) throws IOException, JSONException
	{
		// No credentials here: only the category id goes into the API URL.
		JSONArray data = getData(Defines.ETV_CHANNEL_LIST.replace("{category_id}", String.valueOf(catId)));
		if (data == null)
		{
			return null;
		}
		List<ChannelList> list = new ArrayList<>();
		// Here a JSONException is thrown to the caller rather than caught, so one bad entry fails
		// the whole call.
		for (int i = 0; i < data.length(); i++)
		{
			JSONObject obj = data.getJSONObject(i);
			// Each entry gets the requested catId, so all entries of one call share it.
			list.add(new ChannelList(obj.getInt("id"), obj.getString("name"), obj.getString("icon"), catId));
		}
		return list;
	}
}
