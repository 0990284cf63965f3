/*
 * Sends HTTP requests with Apache HttpClient and returns the raw response body as a string. It
 * returns null when there is no network, on a timeout or on an I/O failure. Every request builds a
 * fresh client with 3000 ms connect and read timeouts and a User-Agent that carries the build
 * version and device model. The general makeServiceCall appends the stored access token for some
 * hosts. When the JSON reply reports invalid_grant or status 401, it renews the tokens through
 * makeServiceCallRefresh, falls back to getNewTokenZennevan, and repeats the request. Each call on
 * an instance overwrites the shared response field.
 */
package com.zennevan.actavatv.app.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zennevan.actavatv.app.BuildConfig;
import com.zennevan.actavatv.app.Global;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHandler
{
	private static final String LOG_TAG = "ServiceHandler";

	/**
	 * Holds the last body read by any method of this instance. The refresh path and the recursive
	 * retry inside makeServiceCall both reassign it before the final return.
	 */
	String response = null;
	public final static int GET = 1;
	public final static int POST = 2;
	public static final String version=BuildConfig.VERSION_NAME;

	public int last_method;
	public String last_url="";

	/**
	 * Convenience forms that send no params. The first also passes a null context, which the
	 * refresh path then hands to the settings reads and writes.
	 */
	public String makeServiceCall(String url, int method, Boolean epg) {
		return this.makeServiceCall(url, method, null, epg,null);
	}

	public String makeServiceCall(String url, int method,Boolean epg,Context context) {
		return this.makeServiceCall(url, method, null, epg,context);
	}

	/**
	 * Posts jsonObj as a JSON body and does no token handling or retry. A null jsonObj throws
	 * NullPointerException at the log line, and none of the catches below handle it.
	 */
	public String makePOSTServiceCall(String url,JSONObject jsonObj)
	{
		if (!isConnected())
		{
			Log.i(LOG_TAG,"makeServiceCall  NOT CONNECTED!!!!");
			return null;
		}
		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			Log.i(LOG_TAG,"POST Call After check url:"+url);
			Log.i(LOG_TAG,"POST Params:"+jsonObj.toString());

			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("User-Agent", "MatvilTV (Android App; V.: "+version+"| "+Defines.DEVICE_MODEL+")");
			httpPost.addHeader("content-type", "application/json");
			StringEntity params =new StringEntity(jsonObj.toString());
			httpPost.setEntity(params);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			response = EntityUtils.toString(httpEntity);
		} catch (ConnectTimeoutException e1) {
			Log.i(LOG_TAG,"!!!!!!!!Connection TIMEOUT EXCEPTION!!!!!!!!!1");
			return null;
		} catch (SocketTimeoutException e) {
			Log.i(LOG_TAG,"!!!!!!!!TIMEOUT EXCEPTION!!!!!!!!!1");
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return null;
		} catch (UnknownHostException e4) {
			e4.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		}
		return response;
	}

	/**
	 * Posts params as a URL-encoded form and returns the body, or null on no network or failure.
	 * An UnsupportedEncodingException from building the form entity propagates to the caller.
	 */
	public String makeServiceCallRefresh(String url, List<NameValuePair> params) throws UnsupportedEncodingException {
		if (!isConnected())
		{
			Log.i(LOG_TAG,"makeServiceCall  NOT CONNECTED!!!!");
			return null;
		}
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = null;

		HttpPost httpPost = new HttpPost(url);
		Log.i(LOG_TAG,"params prepared");
		httpPost.setHeader("User-Agent", "MatvilTV (Android App; V.:"+version+"| "+Defines.DEVICE_MODEL+")");
		if (params != null)
		{
			httpPost.setEntity(new UrlEncodedFormEntity(params));
		}
		try {
			// An IOException here, timeouts included, is only printed. httpResponse therefore
			// stays null, and the check below turns that into a null return.
			httpResponse = httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The request failed, there is no response to read
		if (httpResponse == null)
		{
			return null;
		}
		HttpEntity entity = httpResponse.getEntity();
		// Reading the body is a separate network step and can time out even after execute has
		// succeeded.
		try {
			response = EntityUtils.toString(entity);
			Log.i(LOG_TAG,"makeServiceCallRefresh() RESPONSE received");
		} catch (ConnectTimeoutException e1) {
			Log.i(LOG_TAG,"!!!!!!!!Connection TIMEOUT EXCEPTION!!!!!!!!!1");
			return null;
		} catch (SocketTimeoutException e) {
			Log.i(LOG_TAG,"!!!!!!!!TIMEOUT EXCEPTION!!!!!!!!!1");
			e.printStackTrace();
			return null;
		} catch (UnknownHostException e4) {
			e4.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		}
		return response;
	}

	/**
	 * Logs in again with the login and password stored in settings. It returns "OK" after saving
	 * the new token pair. It returns null when either credential is empty, when the request fails,
	 * when the body is not JSON, or when a token is missing.
	 */
	String getNewTokenZennevan(Context context)
	{
		Log.i(LOG_TAG,"getNewTokenZennevan() get new tokens");
		String login= Defines.loadSettingsParam("login","",context);
		String password= Defines.loadSettingsParam("password","",context);

		// A separate instance is used so that this login call does not overwrite this instance's
		// response field while the caller is still working with it.
		ServiceHandler sh = new ServiceHandler();
		String jsonStr=null;

		if ((login.equals(""))||(password.equals("")))
		{
			return null;
		} else
		{
			// Get new tokens with the stored login and password
			try
			{
				// Both values are URL-encoded and joined with "&", so AUTH_URL must already
				// contain a query. For example, a password of "a b&c" is sent as "a+b%26c".
				String auth_url = Defines.AUTH_URL+"&p="+URLEncoder.encode(password,"UTF-8")+"&u="+URLEncoder.encode(login,"UTF-8");
				jsonStr=sh.makeServiceCall(auth_url,ServiceHandler.GET,false);
				Log.i(LOG_TAG,"getNewTokenZennevan() jsonStr received");
			} catch(IllegalStateException e3)
			{
				e3.printStackTrace();
			} catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			if ((jsonStr != null) && (!jsonStr.equals("")))
			{
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					if ((jsonObj.has("access_token"))&&(jsonObj.has("refresh_token")))
					{
						Log.i(LOG_TAG,"getNewTokenZennevan() Save new tokens in store");
						String access_token = jsonObj.getString("access_token");
						String refresh_token = jsonObj.getString("refresh_token");
						Defines.setSettingsParam("refresh_token",refresh_token,context);
						Defines.setSettingsParam("access_token",access_token,context);
						return "OK";
					} else {
						Log.i(LOG_TAG,"NO ACCESS TOKEN in Auth()");
						return null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			} else {return null;}
		}
	}

	/**
	 * Gets the system service through Global's context, so callers need no Context argument. A
	 * null active network counts as not connected.
	 */
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager)Global.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo =cm.getActiveNetworkInfo();
		Log.i(LOG_TAG,"isConnected?"+networkInfo);
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Resolves the URL's host and probes it with InetAddress.isReachable for up to 2000 ms. It
	 * returns false for a malformed URL, an unknown host or any other IOException.
	 */
	public boolean isReachable(String geturl)
	{
		URL neturl = null;
		try {
			neturl = new URL(geturl);
			try {
				InetAddress address = InetAddress.getByName(neturl.getHost());
				boolean reachable = address.isReachable(2000);
				Log.i(LOG_TAG,"Reachable:"+reachable);
				return reachable;
			}catch (IOException e2){}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Sends a GET or POST and returns the body, "show_login_box" when the tokens cannot be
	 * renewed, or null on no network, timeout, I/O error or a body that is not JSON. Callers must
	 * test for "show_login_box" before parsing the result.
	 */
	public String makeServiceCall(String base_url, int method, List<NameValuePair> params,Boolean epg,Context context) {
		String url = base_url;
		if (!isConnected())
		{
			Log.i(LOG_TAG,"makeServiceCall  NOT CONNECTED!!!!");
			return null;
		}
		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = null;

			// The token is added with "?", so these base URLs must have no query string. GET
			// params then follow with "&". For example, ".../channels" with page=2 becomes
			// ".../channels?access_token=T&page=2".
			if ((base_url.contains(Defines.ETV_BASE_URL)) || (base_url.contains(Defines.NEW_ETV_BASE_URL))) {
				url=  base_url + "?access_token=" + Defines.getAccessToken(Global.getInstance());
			}

			// Only GET (1) and POST (2) are handled. Any other method value leaves httpResponse
			// null, and the getEntity call below then throws NullPointerException, which is not
			// caught here.
			if (method == POST) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("User-Agent", "MatvilTV (Android App; V.: "+version+"| "+Defines.DEVICE_MODEL+")");
				if (params != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(params));
				}
				httpResponse = httpClient.execute(httpPost);
			} else if (method == GET) {
				if (params != null)
				{
					String paramString = URLEncodedUtils.format(params, "utf-8");
					url += "&" + paramString;
				}
				Log.i(LOG_TAG, "GET request on makeServiceCall() prepared");
				HttpGet httpGet = new HttpGet(url);
				httpGet.setHeader("User-Agent", "MatvilTV (Android App; V.: "+version+"| "+Defines.DEVICE_MODEL+")");
				httpResponse = httpClient.execute(httpGet);

			}
			HttpEntity httpEntity = httpResponse.getEntity();
			response = EntityUtils.toString(httpEntity);
			// Every body is parsed as a JSON object. A plain-text or JSON-array body raises
			// JSONException, and the method returns null.
			if (response != null)
			{
				JSONObject jsonObj = new JSONObject(response);
				if (jsonObj.has("error") || jsonObj.has("error_message"))
				{
					Log.i(LOG_TAG, "Status Code:" + httpResponse.getStatusLine().getStatusCode());
					String error = "";
					if (jsonObj.has("error")) {
						error = jsonObj.getString("error");
					} else if (jsonObj.has("error_message")) {
						error = jsonObj.getString("error_message");
					}

					// Only invalid_grant or HTTP 401 starts a renewal. Any other error body is
					// returned unchanged to the caller.
					if (error.equals("invalid_grant") || httpResponse.getStatusLine().getStatusCode() == 401) {
						Log.i(LOG_TAG,"=============REFRESH tokens from ETVNET==========");
						String old_refresh_token = Defines.loadSettingsParam("refresh_token", "", context);

						List<NameValuePair> arg = new ArrayList<NameValuePair>();
						arg.add(new BasicNameValuePair("client_id", Defines.CID));
						arg.add(new BasicNameValuePair("client_secret", Defines.C_SEC));
						arg.add(new BasicNameValuePair("refresh_token", old_refresh_token));
						arg.add(new BasicNameValuePair("grant_type", "refresh_token"));

						String auth_url = Defines.OAUTH_TOKEN;
						// This call runs on the same instance, so response now holds the token
						// reply. If that reply has neither a token pair nor "error" or "message",
						// or fails to parse, the token reply itself becomes the return value.
						String jsonStr = makeServiceCallRefresh(auth_url, arg);
						Log.i(LOG_TAG, "GET TOKEN jsonStr received");

						if ((jsonStr != null) && (!jsonStr.equals("")))
						{
							JSONObject jsonKey = null;
							try {
								jsonKey = new JSONObject(jsonStr);
								if ((jsonKey.has("access_token")) && (jsonKey.has("refresh_token")))
								{
									String access_token = jsonKey.getString("access_token");
									String refresh_token = jsonKey.getString("refresh_token");
									Defines.setSettingsParam("refresh_token", refresh_token, context);
									Defines.setSettingsParam("access_token", access_token, context);
									Log.i(LOG_TAG, "216 return 401: tokens refreshed");

									// The retry rebuilds the URL from base_url, so getAccessToken
									// supplies the new token. The retry passes the same check, so
									// another 401 starts another renewal.
									response = makeServiceCall(base_url, method, params, false, context);
									Log.i(LOG_TAG, "After Refresh response:" + response);

								} else if ((jsonKey.has("error"))||(jsonKey.has("message")))
								{
									// Refresh failed, log in again with the stored credentials
									String newtoken= getNewTokenZennevan(context);
									Log.i(LOG_TAG,"Get New token from tvauth.example");
									Log.i(LOG_TAG,"newtoken:"+newtoken);
									if ((newtoken!=null) && (newtoken.equals("OK")))
									{
										// get response with new tokens from ETVNET
										response=makeServiceCall(base_url,method,params,false,context);
										Log.i(LOG_TAG,"New makeServiceCall ZENNEVAN response:"+response);
									} else {
										Log.i(LOG_TAG,"return show_login_box");
										return "show_login_box";
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else
						{
							// A null or empty token reply means renewal is impossible, so the
							// login prompt marker is returned instead of a body.
							return "show_login_box";
						}
					}
				}
			}
		} catch (ConnectTimeoutException e1) {
			// The timeout and unknown-host catches must come before IOException because those
			// exceptions are subclasses of it. Java rejects a subclass catch that follows its
			// superclass catch.
			Log.i(LOG_TAG,"!!!!!!!!Connection TIMEOUT EXCEPTION!!!!!!!!!1");
			return null;
		} catch (SocketTimeoutException e) {
			Log.i(LOG_TAG,"!!!!!!!!TIMEOUT EXCEPTION!!!!!!!!!1");
			e.printStackTrace();

			return null;
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return null;
		} catch (UnknownHostException e4) {
			e4.printStackTrace();
			return null;
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		} catch (JSONException e5) {
			e5.printStackTrace();
			return null;
		}
		return response;
	}
}
