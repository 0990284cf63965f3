/*
 * Shared base for the app's Volley requests. The constructor builds the URL and keeps the non-null
 * parameters, and subclasses turn the response body into T in parseJson. Results go to the two
 * listeners. Parsing runs in parseNetworkResponse, where an encoding or JSON exception becomes a
 * ParseError that reaches the ErrorListener through deliverError.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Base of the API requests: GET parameters go in the query (null values left out), others in the
 * body; headers are added before queueing; copy() gives a fresh request for a replay.
 */
public abstract class Request<T> extends com.android.volley.Request<T> {

    public interface ErrorListener {
        /**
         * Unlike Volley's own listener, it also receives the failing request, so a handler can
         * tell requests apart or copy() one.
         */
        public void onErrorResponse(Request<?> request, VolleyError error);
    }

    protected final Response.Listener<T> mListener;
    protected final ErrorListener mErrorListener;
    private final String mRawUrl;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private final Map<String, String> mHeaders = new HashMap<String, String>();

    public Request(int method, String url, Map<String, String> params, Response.Listener<T> listener, ErrorListener errorListener) {
        // Volley's error listener is null because deliverError is overridden. withQuery must be
        // static because it runs inside the super call, before any field is set.
        super(method, method == Method.GET ? withQuery(url, params) : url, null);
        // Kept without the query that GET adds, for getRawUrl.
        mRawUrl = url;
        mListener = listener;
        mErrorListener = errorListener;
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Null values are dropped here as in withQuery, so getParams never yields a null
                // value.
                if (e.getValue() != null) mParams.put(e.getKey(), e.getValue());
            }
        }
    }

    private static String withQuery(String url, Map<String, String> params) {
        if (params == null) return url;
        StringBuilder b = new StringBuilder(url);
        // Appends to an existing query: "a?x=1" with {q: "a b"} gives "a?x=1&q=a+b". Several
        // parameters follow the given map's iteration order.
        char sep = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) continue;
                b.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot occur on a conforming
            // platform.
            throw new RuntimeException(e);
        }
        return b.toString();
    }

    protected abstract T parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException;

    public abstract Request<T> copy();

    public String getRawUrl() {
        return mRawUrl;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns the map itself. For a method that carries a body, Volley encodes these pairs
        // into it.
        return mParams;
    }

    public void addHeader(String name, String value) {
        // A second call with the same name replaces the earlier value.
        mHeaders.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Runs on a Volley worker thread; the cache entry is built from the response headers.
            return Response.success(parseJson(response), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on its delivery thread, which with the default delivery is the main
        // thread.
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        mErrorListener.onErrorResponse(this, error);
    }
}
