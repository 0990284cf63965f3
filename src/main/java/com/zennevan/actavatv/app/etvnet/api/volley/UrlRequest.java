/*
 * Asks for a URL with a GET and returns the string found at data.url in the JSON reply.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRequest extends Request<String> {
    public UrlRequest(String url, Map<String, String> params, Response.Listener<String> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected String parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // The result is only the url string; the rest of data is dropped, and a missing data or
        // url key throws JSONException.
        return new JSONObject(jsonString).getJSONObject("data").getString("url");
    }

    @Override
    public Request<String> copy() {
        return new UrlRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
