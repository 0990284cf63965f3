/*
 * Sends a POST with the given parameters and reads a Mark back from the reply, filling it from the
 * count and total integers inside the data object.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.domain.Mark;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkRequest extends Request<Mark> {
    public MarkRequest(String url, Map<String, String> params, Response.Listener<Mark> listener, Request.ErrorListener errorListener) {
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected Mark parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // Both values are read from data, not from the top level of the reply.
        JSONObject markJson = new JSONObject(jsonString).getJSONObject("data");

        Mark mark = new Mark();
        // getInt throws JSONException when count or total is missing or not numeric, so the Mark
        // is never returned half filled.
        mark.setCount(markJson.getInt("count"));
        mark.setTotal(markJson.getInt("total"));

        return mark;
    }

    @Override
    public Request<Mark> copy() {
        return new MarkRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
