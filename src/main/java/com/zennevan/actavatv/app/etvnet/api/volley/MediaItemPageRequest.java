/*
 * Fetches one page of media with a GET and returns it as an ItemPage holding both the pagination
 * details and the items. The page object comes from JsonParser.parsePagination, and the media list
 * is then attached to it from an array whose key is chosen per request. mediaKey is stored so that
 * copy can keep that choice.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

import com.zennevan.actavatv.app.etvnet.api.JsonParser;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItemPageRequest extends Request<ItemPage<Media>> {
    /**
     * The key of the array under data that holds the media items, set once in the constructor.
     */
    private String mediaKey;

    public MediaItemPageRequest(String url, Map<String, String> params, Response.Listener<ItemPage<Media>> listener, Request.ErrorListener errorListener) {
        // Without an explicit key, the items are read from data.media.
        this(url, params, "media", listener, errorListener);
    }

    public MediaItemPageRequest(String url, Map<String, String> params, String mediaKey, Response.Listener<ItemPage<Media>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
        this.mediaKey = mediaKey;
    }

    @Override
    protected ItemPage<Media> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject obj = new JSONObject(jsonString);
        JSONObject pagination = obj.getJSONObject("data").getJSONObject("pagination");
        // The pagination must be parsed first because it creates the ItemPage that the items are
        // set on afterwards.
        ItemPage<Media> mediaPage = JsonParser.parsePagination(pagination);
        // With mediaKey set to media, a reply shaped as data.pagination and data.media yields a
        // page whose items come from data.media; a missing key throws JSONException.
        mediaPage.setItems(JsonParser.parseMediaArray(obj.getJSONObject("data").getJSONArray(mediaKey)));
        return mediaPage;
    }

    @Override
    public Request<ItemPage<Media>> copy() {
        // Passing mediaKey keeps a copy reading the same array as the request it came from.
        return new MediaItemPageRequest(getRawUrl(), getParams(), mediaKey, mListener, mErrorListener);
    }
}
