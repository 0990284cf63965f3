/*
 * Sends a POST with the supplied parameters and turns the JSON reply into a map that holds the
 * access token and the refresh token. parseJson decodes the body using the charset named in the
 * response headers, pulls out both tokens and logs which keys were stored. copy builds an equal
 * request from the stored URL, parameters and listeners.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenRequest extends Request<Map<String, String>> {
    public AccessTokenRequest(String url, Map<String, String> params, Response.Listener<Map<String, String>> listener, Request.ErrorListener errorListener) {
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected Map<String, String> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        // HttpHeaderParser takes the charset from the Content-Type header, and an unsupported
        // charset name makes the String constructor throw UnsupportedEncodingException.
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject obj = new JSONObject(jsonString);
        Map<String, String> mp = new HashMap<String, String>();
        // getString throws JSONException when a token is absent, so a reply without refresh_token
        // produces no map at all, not a partial one.
        mp.put("access_token", obj.getString("access_token"));
        mp.put("refresh_token", obj.getString("refresh_token"));
        // only the keys are logged, the token values stay out of the log
        Log.i("AccessTokenRequest", "mp:" + mp.keySet());
        return mp;
    }

    @Override
    public Request<Map<String, String>> copy() {
        return new AccessTokenRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
