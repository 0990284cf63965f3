/*
 * Fetches one media entry with a GET and parses the data object of the JSON reply through
 * JsonParser.parseMedia.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRequest extends Request<Media> {
    public MediaRequest(String url, Map<String, String> params, Response.Listener<Media> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected Media parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // Every MediaRequest passes true as the second argument, and data must be a JSON object or
        // getJSONObject throws JSONException.
        return JsonParser.parseMedia(new JSONObject(jsonString).getJSONObject("data"), true);
    }

    @Override
    public Request<Media> copy() {
        // The copy reuses the same URL, parameters and listeners.
        return new MediaRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
