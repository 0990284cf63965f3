/*
 * Issues a GET for channels and converts the data array at the top of the JSON reply into Channel
 * objects through JsonParser.parseChannelArray. Unlike the folder request, the array sits directly
 * under data with no further nesting.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListRequest extends Request<List<Channel>> {
    public ChannelListRequest(String url, Map<String, String> params, Response.Listener<List<Channel>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<Channel> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // getJSONArray throws JSONException when data is absent or holds an object instead of an
        // array.
        return JsonParser.parseChannelArray(new JSONObject(jsonString).getJSONArray("data"));
    }

    @Override
    public Request<List<Channel>> copy() {
        // The copy keeps the GET method fixed by the constructor and reuses the same listener
        // instances.
        return new ChannelListRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
