/*
 * Fetches bookmark folders with a GET and turns the nested data.folders array into a list through
 * JsonParser. The body is decoded with the header charset and parsed as a JSON object, then walked
 * down two levels before the array is handed on. copy rebuilds the request from its stored URL,
 * parameters and listeners.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.BookmarkFolder;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkFoldersRequest extends Request<List<BookmarkFolder>> {
    public BookmarkFoldersRequest(String url, Map<String, String> params, Response.Listener<List<BookmarkFolder>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<BookmarkFolder> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // The path is data, then folders, and a missing level or one of the wrong JSON type makes
        // org.json throw JSONException.
        return JsonParser.parseBookmarkArray(new JSONObject(jsonString).getJSONObject("data").getJSONArray("folders"));
    }

    @Override
    public Request<List<BookmarkFolder>> copy() {
        return new BookmarkFoldersRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
