/*
 * Sends a request whose HTTP method is chosen by the caller and ignores any reply body, since
 * parseJson always yields null.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;

public class NullRequest extends Request<Object> {
    public NullRequest(int method, String url, Map<String, String> params, Response.Listener<Object> listener, Request.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    protected Object parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        return null;
    }

    @Override
    public Request<Object> copy() {
        // Unlike the other requests, the copy passes getMethod() so that it keeps the caller's
        // method.
        return new NullRequest(getMethod(), getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
