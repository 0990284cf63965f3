/*
 * Requests a live schedule with a GET and converts the data array of the JSON reply into
 * LiveScheduleItem objects through JsonParser.parseLiveScheduleArray. Decoding follows the same
 * steps as the other list requests: header charset, JSON object, then the data array.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveScheduleItem;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveScheduleListRequest extends Request<List<LiveScheduleItem>> {
    public LiveScheduleListRequest(String url, Map<String, String> params, Response.Listener<List<LiveScheduleItem>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<LiveScheduleItem> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // Any JSON error, such as a missing data key or a body that is not an object, comes out of
        // parseJson as JSONException.
        return JsonParser.parseLiveScheduleArray(new JSONObject(jsonString).getJSONArray("data"));
    }

    @Override
    public Request<List<LiveScheduleItem>> copy() {
        // The copy holds the same raw URL and parameters, so it produces the same GET.
        return new LiveScheduleListRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
