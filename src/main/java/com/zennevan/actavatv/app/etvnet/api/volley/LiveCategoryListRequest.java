/*
 * Requests live categories with a GET and turns the data array of the JSON reply into LiveCategory
 * objects through JsonParser.parseLiveCategoryArray. parseJson decodes the body with the header
 * charset first, and copy recreates the same request from its stored parts.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveCategoryListRequest extends Request<List<LiveCategory>> {
    public LiveCategoryListRequest(String url, Map<String, String> params, Response.Listener<List<LiveCategory>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<LiveCategory> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // A reply whose data is an object rather than an array, or has no data at all, throws
        // JSONException here.
        return JsonParser.parseLiveCategoryArray(new JSONObject(jsonString).getJSONArray("data"));
    }

    @Override
    public Request<List<LiveCategory>> copy() {
        return new LiveCategoryListRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
