/*
 * Fetches one live channel with a GET and parses the data object of the JSON reply into a
 * LiveChannel through JsonParser.parseLiveChannel.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveChannelRequest extends Request<LiveChannel> {
    public LiveChannelRequest(String url, Map<String, String> params, Response.Listener<LiveChannel> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected LiveChannel parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // data must be a JSON object here; an array or a missing key makes getJSONObject throw
        // JSONException.
        return JsonParser.parseLiveChannel(new JSONObject(jsonString).getJSONObject("data"));
    }

    @Override
    public Request<LiveChannel> copy() {
        // The copy carries over the URL, the parameters and both listeners unchanged.
        return new LiveChannelRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
