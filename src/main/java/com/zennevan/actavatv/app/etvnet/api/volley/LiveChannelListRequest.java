package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a GET for the list of live channels and hands the data array of the JSON reply to
 * JsonParser.parseLiveChannelArray. The list result differs from LiveChannelRequest, which expects
 * data to hold a single object.
 */
public class LiveChannelListRequest extends Request<List<LiveChannel>> {
    public LiveChannelListRequest(String url, Map<String, String> params, Response.Listener<List<LiveChannel>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<LiveChannel> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        // The bytes are decoded with the charset from the response headers, so the reply's
        // declared encoding decides how the text is read.
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // If data is missing or is not an array, getJSONArray throws JSONException and no list is
        // returned.
        return JsonParser.parseLiveChannelArray(new JSONObject(jsonString).getJSONArray("data"));
    }

    @Override
    public Request<List<LiveChannel>> copy() {
        return new LiveChannelListRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
