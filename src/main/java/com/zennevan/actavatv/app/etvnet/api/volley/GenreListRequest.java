/*
 * Retrieves genres with a GET and maps the data array of the JSON reply to Genre objects through
 * JsonParser.parseGenreArray.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.Genre;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreListRequest extends Request<List<Genre>> {
    public GenreListRequest(String url, Map<String, String> params, Response.Listener<List<Genre>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<Genre> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        // A body that is not a JSON object, or one with no data array, makes this line throw
        // JSONException, which parseJson passes up to its caller.
        return JsonParser.parseGenreArray(new JSONObject(jsonString).getJSONArray("data"));
    }

    @Override
    public Request<List<Genre>> copy() {
        // The copy reuses the raw URL, the parameters and both listeners, so it sends the same GET
        // again.
        return new GenreListRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
