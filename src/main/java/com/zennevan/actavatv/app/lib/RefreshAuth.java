/*
 * Runs an OAuth refresh-token exchange off the UI thread while a progress dialog that cannot be
 * cancelled covers the screen. setContext must be called before execute, because all three
 * lifecycle methods read the context. The background step sends the stored refresh token and the
 * client credentials through ServiceHandler.makeServiceCallRefresh and keeps any new token pair in
 * fields. onPostExecute then runs on the UI thread and either saves both tokens to settings or
 * blanks the stored access token.
 */
package com.zennevan.actavatv.app.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zennevan.actavatv.app.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshAuth extends AsyncTask<Void,Void,String> {
	public static String LOG_TAG = "RefreshAuth";
	Context context;
	String top_name_app = "ТВ";

	String access_token="";
	String client_id="";
	String client_secret="";
	String refresh_token="";

	ProgressDialog pDialog;

	/**
	 * Returns this so the call can be chained straight into execute(). Skipping it leaves context
	 * null, and onPreExecute then fails when it builds the dialog.
	 */
	public RefreshAuth setContext(Context context)
	{
		this.context=context;
		return this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(context);
		pDialog.setMessage(context.getResources().getString(R.string.please_wait));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		long startT = System.currentTimeMillis();

		ServiceHandler sh = new ServiceHandler();
		String jsonStr="";

		// A missing setting yields an empty string, and that empty string is still sent as the
		// refresh_token form field.
		String old_refresh_token= Defines.loadSettingsParam("refresh_token","",context);
		Log.i(LOG_TAG,"refresh_token from settings loaded");

		List<NameValuePair> arg = new ArrayList<NameValuePair>();
		arg.add(new BasicNameValuePair("client_id",Defines.CID));
		arg.add(new BasicNameValuePair("client_secret",Defines.C_SEC));
		arg.add(new BasicNameValuePair("refresh_token",old_refresh_token));
		arg.add(new BasicNameValuePair("grant_type","refresh_token"));
		Log.i(LOG_TAG,"doInBackground params prepared");

		try
		{
			String auth_url=Defines.OAUTH_TOKEN;
			jsonStr = sh.makeServiceCallRefresh(auth_url,arg);
			Log.i(LOG_TAG,"POST jsonStr received");
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} catch(UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Null means there was no network or the request failed. Either way parsing is skipped,
		// access_token stays empty, and "OK" is still returned.
		if ((jsonStr != null) && (!jsonStr.equals("")))
		{
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				Log.i(LOG_TAG,"doInBackground parsing response");
				// Both tokens must be present. A body holding only one of them, and no "error",
				// falls through, leaves both fields empty and still returns "OK".
				if ((jsonObj.has("access_token"))&&(jsonObj.has("refresh_token")))
				{
					access_token = jsonObj.getString("access_token");
					refresh_token = jsonObj.getString("refresh_token");
				} else {
					if (jsonObj.has("error"))
					{
						Log.i(LOG_TAG,"ERROR in JsonObj Invalid refresh token!!!!");
						// Returning null does not stop onPostExecute from running. Because the
						// fields are still empty, it clears the stored access token.
						return null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		long stopT=System.currentTimeMillis();
		long elipseT = stopT - startT;
		Log.i(LOG_TAG,"Time running:"+elipseT);
		return "OK";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		Log.i(LOG_TAG, "onPostExecute() Result:" + result);
		if (pDialog.isShowing())
			pDialog.dismiss();

		// The branch is chosen from the field, not from result. For example, a result of "OK" with
		// no token in the reply still blanks the stored access token.
		if (access_token.equals(""))
		{
			Defines.setSettingsParam("access_token","",context);
		} else
		{
			Log.i(LOG_TAG,"Save in RefreshToken - RT and AT");
			Defines.setSettingsParam("refresh_token",refresh_token,context);
			Defines.setSettingsParam("access_token",access_token,context);
		}
	}
}
