/*
 * Loads a single message with a GET and builds a HardcodedMessage from the id and message fields
 * inside the data object of the reply. Both fields are required, and either one missing ends
 * parsing with JSONException.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.domain.HardcodedMessage;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HardcodedMessageRequest extends Request<HardcodedMessage> {
    public HardcodedMessageRequest(String url, Map<String, String> params, Response.Listener<HardcodedMessage> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected HardcodedMessage parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // Every field below is read from data, not from the top level of the reply.
        JSONObject obj = new JSONObject(jsonString).getJSONObject("data");
        // getLong throws JSONException if id is absent or cannot be read as a number.
        long id = obj.getLong("id");
        String message = obj.getString("message");
        return new HardcodedMessage(id, message);
    }

    @Override
    public Request<HardcodedMessage> copy() {
        return new HardcodedMessageRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
