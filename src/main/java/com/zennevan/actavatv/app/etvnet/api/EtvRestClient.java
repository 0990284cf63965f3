/*
 * Wraps the video service's REST endpoints. Each public method builds a path and a query map,
 * wraps the caller's ApiCallback in listener objects, and passes a typed request to sendRequest.
 * sendRequest adds the bearer token and queues the request on the Volley RequestQueue, so
 * setRequestQueue must be called before any request. Media listings all go through getMediaPage
 * and differ only in path, parameters and the JSON key that holds the list. A static counter of
 * requests in flight drives the BusyListener, and each success and error listener decrements it. A
 * 401 response parks a copy of the request while one refresh-token exchange runs; the copies are
 * resent once new tokens arrive, and the OnUnauthenticatedHandler is told when no refresh is
 * possible or the exchange is refused with a 400.
 */
package com.zennevan.actavatv.app.etvnet.api;

import android.util.Log;

import com.zennevan.actavatv.app.Global;
import com.zennevan.actavatv.app.etvnet.api.domain.BookmarkFolder;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;
import com.zennevan.actavatv.app.etvnet.api.domain.Genre;
import com.zennevan.actavatv.app.etvnet.api.domain.HardcodedMessage;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveScheduleItem;
import com.zennevan.actavatv.app.etvnet.api.domain.Mark;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;
import com.zennevan.actavatv.app.etvnet.api.volley.AccessTokenRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.BookmarkFoldersRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.ChannelListRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.GenreListRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.HardcodedMessageRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.LiveCategoryListRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.LiveChannelListRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.LiveChannelRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.LiveScheduleListRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.MarkRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.MediaItemPageRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.MediaRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.NullRequest;
import com.zennevan.actavatv.app.etvnet.api.volley.Request;
import com.zennevan.actavatv.app.etvnet.api.volley.UrlRequest;
import com.zennevan.actavatv.app.lib.Defines;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the tokens, the queue and the listeners as mutable state set through setters. One instance
 * is meant to serve all calls, because the refresh bookkeeping and pending list live on it.
 */
public class EtvRestClient {

	private static final String LOG_TAG = "EtvRestClient";

	/**
	 * Prefix for every relative path passed to makeUrl. Paths that already start with "http" skip
	 * it.
	 */
	private static String BASE_URL = Defines.ETV_BASE_URL;

	/**
	 * Empty until set or until the first sendRequest loads a stored token through
	 * Defines.getAccessToken. It is replaced after a successful refresh.
	 */
	private String accessToken = "";

	/**
	 * An empty or null value means a 401 cannot be recovered and goes straight to the
	 * unauthenticated handler.
	 */
	private String refreshToken = "";

	/**
	 * When true, makeUrl appends format=mp4 to every URL built with a query.
	 */
	private boolean mp4only = false;

	/**
	 * Only checks that a non-empty access token is held, not that the server still accepts it.
	 */
	public boolean isInitialized() {
		return accessToken != null && !accessToken.equals("");
	}

	/**
	 * Must be set before the first request, since sendRequest adds to it without a null check.
	 */
	private RequestQueue requestQueue;

	/**
	 * Both listeners are optional. A missing busy listener only causes an exception that onBusy
	 * and onIdle catch and print, and a missing unauth handler is skipped.
	 */
	private BusyListener busyListener;
	private OnUnauthenticatedHandler unauthHandler;

	/**
	 * Guarded by this. It stays true from the start of a refresh until its response or error
	 * arrives, so concurrent 401s share one exchange.
	 */
	private boolean refreshingTokens = false;
	/**
	 * Copies of requests that got a 401 while tokens were stale. The list is swapped for a new one
	 * under the lock when resent, and entries stay here if a refresh fails.
	 */
	private List<Request<?>> pendingRequests = new ArrayList<Request<?>>();

	/**
	 * Static, so it counts requests in flight across every instance. It goes up in onBusy and down
	 * in onIdle.
	 */
	private volatile static int counter = 0;

	/**
	 * getTop100 and the six wrappers below differ only in the path segment they hand to getTops.
	 * For example, "best" becomes "/video/media/best.json" with page and per_page as its only
	 * parameters.
	 */
	public void getTop100(int page, int per_page, ApiCallback<ItemPage<Media>> callback) {
		getTops(page, per_page, "best", callback);
	}

	public void getEditorsChoice(int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {

		getTops(page, per_page, "etvslider/main", callback);
	}

	public void getFeatured(int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {
		getTops(page, per_page, "newmedias", callback);
	}

	public void getTop7(int page, int per_page, ApiCallback<ItemPage<Media>> callback) {
		getTops(page, per_page, "top", callback);
	}

	public void getLastArrivals(int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {
		getTops(page, per_page, "newest", callback);
	}

	public void getWatchedNow(int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {
		getTops(page, per_page, "now_watched", callback);
	}

	public void getPersonalRecs(int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {
		getTops(page, per_page, "recommend", callback);
	}


	/**
	 * Requests the full channel list with no extra parameters. The wrapped listener lowers the
	 * busy count before handing the list to the callback.
	 */
	public void getChannelList(final ApiCallback<List<Channel>> callback) {
		ChannelListRequest request = new ChannelListRequest(
				makeUrl("/video/channels.json", true),
				null,
				new WrappedListener<List<Channel>>() {
					@Override
					public void onResponse(List<Channel> response) {
						super.onResponse(response);
						callback.onSuccess(response);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}


	/**
	 * The sort, direction and first-letter filters are passed as given.
	 */
	public void getNewArrivals(Genre genre, int page, int per_page, String sort,
			String dir, String letter, ApiCallback<ItemPage<Media>> callback) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));
		params.put("order_by", sort);
		params.put("dir", dir);
		params.put("first_letter", letter);

		// The genre id becomes an extra path segment. A genre with id 7 gives
		// "/video/media/new_arrivals/7.json", and a null genre gives
		// "/video/media/new_arrivals.json".
		String url = "/video/media/new_arrivals" +
				((genre != null) ? ("/" + genre.getId()) : "") + ".json";

		getMediaPage(url, params, callback);
	}

	/**
	 * Same parameters as getNewArrivals, but against the archive path. A null genre leaves the
	 * genre segment out.
	 */
	public void getArchive(Genre genre, int page, int per_page, String sort,
			String dir, String letter, ApiCallback<ItemPage<Media>> callback) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));
		params.put("order_by", sort);
		params.put("dir", dir);
		params.put("first_letter", letter);

		String url = "/video/media/archive" +
				((genre != null) ? ("/" + genre.getId()) : "") + ".json";

		getMediaPage(url, params, callback);
	}

	/**
	 * The channel must not be null, since its id is read unconditionally. A channel with id 4 and
	 * no genre gives "/video/media/channel/4/archive.json".
	 */
	public void getChannelArchive(Channel channel, Genre genre, int page, int per_page
			, String sort, String dir, String letter,
			ApiCallback<ItemPage<Media>> callback) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));
		params.put("order_by", sort);
		params.put("dir", dir);
		params.put("first_letter", letter);

		String url = "/video/media/channel/" + channel.getId() + "/archive" +
				((genre != null) ? ("/" + genre.getId()) : "") + ".json";

		getMediaPage(url, params, callback);
	}

	/**
	 * Same as getChannelArchive, with "new_arrivals" in place of "archive" in the path.
	 */
	public void getChannelNewArrivals(Channel channel, Genre genre, int page
			, int per_page, String sort, String dir, String letter,
			ApiCallback<ItemPage<Media>> callback) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));
		params.put("order_by", sort);
		params.put("dir", dir);
		params.put("first_letter", letter);

		String url = "/video/media/channel/" + channel.getId() + "/new_arrivals" +
				((genre != null) ? ("/" + genre.getId()) : "") + ".json";

		getMediaPage(url, params, callback);
	}

	/**
	 * Only the page, page size and query text are sent; no sort or letter filters apply here.
	 */
	public void search(String q, int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));
		params.put("q", q);

		getMediaPage("/video/media/search.json", params, callback);
	}

	/**
	 * Reads the result list from the "bookmarks" key instead of the default "media".
	 */
	public void getBookmarks(BookmarkFolder folder, int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));

		// A folder with id 3 gives "/video/bookmarks/folders/3/items.json". A null folder gives
		// "/video/bookmarks/items.json", which covers all bookmarks.
		String url = "/video/bookmarks" +
				((folder != null) ? ("/folders/" + folder.getId()) : "") + "/items.json";

		getMediaPage(url, params, "bookmarks", callback);
	}

	/**
	 * Unlike most methods here, signals onBeforeExecute on the callback before building the
	 * request.
	 */
	public void getBookmarkFolders(final ApiCallback<List<BookmarkFolder>> callback) {
		callback.onBeforeExecute();

		String url = "/video/bookmarks/folders.json";

		BookmarkFoldersRequest request = new BookmarkFoldersRequest(
				makeUrl(url, true),
				null,
				new WrappedListener<List<BookmarkFolder>>() {
					@Override
					public void onResponse(List<BookmarkFolder> r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}

	public void getWatchHistory(int page, int per_page,
			ApiCallback<ItemPage<Media>> callback) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));

		String url = "/video/media/history.json";

		getMediaPage(url, params, callback);
	}

	/**
	 * Also calls onBeforeExecute first. The offset is sent as a query parameter and the channel id
	 * goes into the path.
	 */
	public void getLiveChannel(int offset, Long channelId,
							   final ApiCallback<LiveChannel> callback) {
		callback.onBeforeExecute();

		Map<String, String> params = new HashMap<String, String>();
		// Sent with every live-channel request, as is the offset.
		params.put("allowed_only", "1");
		params.put("offset", String.valueOf(offset));

		String url = "/video/live/" + channelId + ".json";

		LiveChannelRequest request = new LiveChannelRequest(
				makeUrl(url, true),
				params,
				new WrappedListener<LiveChannel>() {
					@Override
					public void onResponse(LiveChannel r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}

	/**
	 * Lists live channels, optionally narrowed to one category.
	 */
	public void getLiveChannelList(int offset, Long categoryId,
			ApiCallback<List<LiveChannel>> callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("allowed_only", "1");
		params.put("offset", String.valueOf(offset));

		String url = "/video/live/channels.json";
		// A non-null category swaps the endpoint. For example, categoryId 2 gives
		// "/video/live/category/2.json" in place of "/video/live/channels.json".
		if (categoryId != null) {
			url = "/video/live/category/" + categoryId + ".json";
		}

		LiveChannelListRequest request = new LiveChannelListRequest(
				makeUrl(url, true),
				params,
				new WrappedListener<List<LiveChannel>>() {
					@Override
					public void onResponse(List<LiveChannel> r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);
		Log.i(LOG_TAG, "on 237:"+request.toString());

		sendRequest(request);
	}

	/**
	 * Fetches the schedule of one channel, optionally for a single day.
	 */
	public void getLiveScheduleList(int offset, Long channelId, Date date,
			ApiCallback<List<LiveScheduleItem>> callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("offset", String.valueOf(offset));
		if (date != null) {
			// Formats as four-digit year, two-digit month and two-digit day; the US locale keeps
			// the digits ASCII. A null date sends no date parameter.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			params.put("date", fmt.format(date));
		}

		String url = "/video/live/schedule/" + channelId + ".json";

		LiveScheduleListRequest request = new LiveScheduleListRequest(
				makeUrl(url, true),
				params,
				new WrappedListener<List<LiveScheduleItem>>() {
					@Override
					public void onResponse(List<LiveScheduleItem> r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}

	/**
	 * Fetches the live categories that getLiveChannelList can filter by.
	 */
	public void getLiveCategoryList(final ApiCallback<List<LiveCategory>> callback) {
		LiveCategoryListRequest request = new LiveCategoryListRequest(
				makeUrl("/video/live/category.json", true),
				null,
				new WrappedListener<List<LiveCategory>>() {
					@Override
					public void onResponse(List<LiveCategory> r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);
		sendRequest(request);
	}

	/**
	 * The parent and channel filters are added only when non-null.
	 */
	public void getGenreList(Channel channel, Genre parent, boolean todayOnly,
			final ApiCallback<List<Genre>> callback) {
		Map<String, String> params = new HashMap<String, String>();
		if (parent != null) {
			params.put("parent", String.valueOf(parent.getId()));
		}
		if (channel != null) {
			params.put("channel", String.valueOf(channel.getId()));
		}

		// The flag is sent as the words "yes" or "no", not as a boolean or a digit.
		params.put("today", todayOnly ? "yes" : "no");

		GenreListRequest request = new GenreListRequest(
				makeUrl("/video/genres.json", true),
				params,
				new WrappedListener<List<Genre>>() {
					@Override
					public void onResponse(List<Genre> r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)

		);

		sendRequest(request);
	}

	/**
	 * Fetches one media item by id, which is placed directly in the path.
	 */
	public void getMediaById(Long id, final ApiCallback<Media> callback) {
		MediaRequest request = new MediaRequest(
				makeUrl("/video/media/" + id + ".json", true),
				null,
				new WrappedListener<Media>() {
					@Override
					public void onResponse(Media r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);
		Log.e(LOG_TAG, request.toString());
		sendRequest(request);
	}

	/**
	 * Pages through the children of a media item. The list is read from the "children" key of the
	 * response.
	 */
	public void getMediaChildren(Long id, int page, int per_page,
			String sort, String dir, ApiCallback<ItemPage<Media>> callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));
		params.put("order_by", sort);
		params.put("dir", dir);

		String url = "/video/media/" + id + "/children.json";

		getMediaPage(url, params, "children", callback);
	}

	/**
	 * Returns the playback URL as a plain string.
	 */
	public void getWatchUrl(long mediaId, String format, int bitrate,
			String protocol, boolean isPreview, final boolean otherServer,
			final ApiCallback<String> callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("format", format);
		params.put("bitrate", String.valueOf(bitrate));
		params.put("protocol", protocol);

		// The other_server parameter is added only when requested, never sent as "0".
		if (otherServer) {
			params.put("other_server", "1");
		}

		// isPreview chooses between ".../preview.json" and ".../watch.json" for the same media id.
		String url = "/video/media/" + mediaId + "/" +
				(isPreview ? "preview.json" : "watch.json");

		UrlRequest request = new UrlRequest(
				makeUrl(url, true),
				params,
				new WrappedListener<String>() {
					@Override
					public void onResponse(String r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}

	/**
	 * Live counterpart of getWatchUrl. The offset travels with format, bitrate and protocol.
	 */
	public void getLiveWatchUrl(long channelId, String format, int bitrate,
			String protocol, int offset, boolean otherServer,
			final ApiCallback<String> callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("format", format);
		params.put("bitrate", String.valueOf(bitrate));
		params.put("protocol", protocol);
		params.put("offset", String.valueOf(offset));

		if (otherServer) {
			params.put("other_server", "1");
		}

		String url = "/video/live/watch/" + channelId + ".json";

		UrlRequest request = new UrlRequest(
				makeUrl(url, true),
				params,
				new WrappedListener<String>() {
					@Override
					public void onResponse(String r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}


	/**
	 * Answers with a boolean instead of data. Any successful GET means the item is bookmarked.
	 */
	public void isBookmarked(Long mediaId, final ApiCallback<Boolean> callback) {
		String url = "/video/bookmarks/items/" + mediaId + ".json";
		NullRequest request = new NullRequest(
				Request.Method.GET,
				makeUrl(url, true),
				null,
				new WrappedListener<Object>() {
					@Override
					public void onResponse(Object r) {
						super.onResponse(r);
						callback.onSuccess(true);
					}
				},
				new WrappedErrorListener() {
					@Override
					protected void handleError(VolleyError error) {

						if (error.networkResponse == null || error.networkResponse.statusCode != 404) {
							callback.onFailure(error);
						} else {
							callback.onSuccess(false);
						}
					}
				}
		);

		sendRequest(request);
	}


	/**
	 * Built without the mp4 query suffix, like the other POST and DELETE calls below.
	 */
	public void addToBookmarks(Long mediaId, final ApiCallback<Boolean> callback) {
		String url = "/video/bookmarks/items/" + mediaId + ".json";
		NullRequest request = new NullRequest(
				Request.Method.POST,
				makeUrl(url, false),
				null,
				new WrappedListener<Object>() {
					@Override
					public void onResponse(Object r) {
						super.onResponse(r);
						callback.onSuccess(true);
					}
				},
				new WrappedErrorListener() {
					@Override
					protected void handleError(VolleyError error) {
						if (error.networkResponse == null || error.networkResponse.statusCode != 201) {
							callback.onFailure(error);
						} else {
							callback.onSuccess(true);
						}
					}
				}
		);

		sendRequest(request);
	}


	/**
	 * Deletes a bookmark. Any error, including a 404, reaches onFailure through the default
	 * handler.
	 */
	public void removeFromBookmarks(Long mediaId, final ApiCallback<Boolean> callback) {
		String url = "/video/bookmarks/items/" + mediaId + ".json";
		NullRequest request = new NullRequest(
				Request.Method.DELETE,
				makeUrl(url, false),
				null,
				new WrappedListener<Object>() {
					@Override
					public void onResponse(Object r) {
						super.onResponse(r);
						callback.onSuccess(true);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}


	/**
	 * Marks a live channel as a favorite. A 201 reported as an error is handled the same way as in
	 * addToBookmarks.
	 */
	public void addToLiveBookmarks(Long channelId, final ApiCallback<Boolean> callback) {
		String url = "/video/live/" + channelId + "/favorite.json";
		NullRequest request = new NullRequest(
				Request.Method.POST,
				makeUrl(url, false),
				null,
				new WrappedListener<Object>() {
					@Override
					public void onResponse(Object r) {
						super.onResponse(r);
						callback.onSuccess(true);
					}
				},
				new WrappedErrorListener() {
					@Override
					protected void handleError(VolleyError error) {
						if (error.networkResponse == null || error.networkResponse.statusCode != 201) {
							callback.onFailure(error);
						} else {
							callback.onSuccess(true);
						}
					}
				}
		);

		sendRequest(request);
	}


	/**
	 * Removes a live favorite. Errors are reported without any status being treated as success.
	 */
	public void removeFromLiveBookmarks(Long channelId, final ApiCallback<Boolean> callback) {
		String url = "/video/live/" + channelId + "/favorite.json";
		NullRequest request = new NullRequest(
				Request.Method.DELETE,
				makeUrl(url, false),
				null,
				new WrappedListener<Object>() {
					@Override
					public void onResponse(Object r) {
						super.onResponse(r);
						callback.onSuccess(true);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}

	/**
	 * The rating is sent as the "rate" parameter. The server's resulting Mark is handed to the
	 * callback.
	 */
	public void vote(Long mediaId, int mark, final ApiCallback<Mark> callback) {
		String url = "/video/media/" + mediaId + "/fivestar.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("rate", String.valueOf(mark));

		MarkRequest request = new MarkRequest(
				makeUrl(url, true),
				params,
				new WrappedListener<Mark>() {
					@Override
					public void onResponse(Mark r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}

	/**
	 * Fetches a server-supplied message with no parameters.
	 */
	public void getHardcodedMessage(final ApiCallback<HardcodedMessage> callback) {
		String url = "/hardcoded/message.json";
		HardcodedMessageRequest request = new HardcodedMessageRequest(
				makeUrl(url, true),
				null,
				new WrappedListener<HardcodedMessage>() {
					@Override
					public void onResponse(HardcodedMessage r) {
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);

		sendRequest(request);
	}

	/**
	 * Shared by the top-list wrappers. The submode becomes the file name under /video/media.
	 */
	private void getTops(final int page, final int per_page, String submode,
			ApiCallback<ItemPage<Media>> callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(page));
		params.put("per_page", String.valueOf(per_page));
		Log.i(LOG_TAG, "getTops params:"+params);
		getMediaPage("/video/media/" + submode + ".json", params, callback);
	}

	/**
	 * Defaults the list key to "media", which most listing endpoints use.
	 */
	private void getMediaPage(String url, Map<String, String> params,
			ApiCallback<ItemPage<Media>> callback) {
		Log.i(LOG_TAG, "getMediaPage before");
		getMediaPage(url, params, "media", callback);
	}

	/**
	 * The list key tells MediaItemPageRequest which JSON array to parse into the page.
	 */
	private void getMediaPage(String url, Map<String, String> params, String listKey,
			final ApiCallback<ItemPage<Media>> callback) {

		MediaItemPageRequest request = new MediaItemPageRequest(
				makeUrl(url, true),
				params,
				listKey,
				new WrappedListener<ItemPage<Media>>() {
					@Override
					public void onResponse(ItemPage<Media> r) {
						Log.i(LOG_TAG, "getMediaPage request:");
						super.onResponse(r);
						callback.onSuccess(r);
					}
				},
				new WrappedErrorListener(callback)
		);
		Log.i(LOG_TAG, "getMediapage sendRequest");
		sendRequest(request);
	}

	/**
	 * Relative paths get BASE_URL prepended. With withQuery and mp4only both true,
	 * "/video/genres.json" becomes BASE_URL + "/video/genres.json?format=mp4"; with mp4only false
	 * the URL is left unchanged.
	 */
	private String makeUrl(String url, boolean withQuery) {
		String returnUrl = "";
		if (url.startsWith("http")) {
			returnUrl = url;
		} else {
			returnUrl = BASE_URL + url;
		}

		if (withQuery) {
			// Picks "&" if the URL already has a query, so the parameter is appended rather than
			// starting a second query.
			String add = returnUrl.contains("?") ? "&" : "?";
			returnUrl += getExtraParameters(add);
		}

		Log.i(LOG_TAG, "returnurl:"+returnUrl);

		return returnUrl;
	}

	/**
	 * Returns the separator plus format=mp4, or an empty string, so callers can append the result
	 * unconditionally.
	 */
	private String getExtraParameters(String s) {
		if (mp4only) {
			return s + "format=mp4";
		}
		return "";
	}

	/**
	 * Takes effect only for requests whose URL is built after this call.
	 */
	public void setMp4only(boolean flag) {
		this.mp4only = flag;
	}


	/**
	 * Called by the app when it obtains tokens. A later refresh overwrites the value.
	 */
	public void setAccessToken(String token) {
		this.accessToken = token;
	}


	public void setRefreshToken(String token) {
		this.refreshToken = token;
	}


	/**
	 * Receives onBusy when the first request starts and onIdle when the count drops back to zero.
	 */
	public void setBusyListener(BusyListener listener) {
		this.busyListener = listener;
	}

	/**
	 * Told to log in again, or given fresh tokens, by the refresh flow.
	 */
	public void setOnUnauthHandler(OnUnauthenticatedHandler hdlr) {
		this.unauthHandler = hdlr;
	}

	public void setRequestQueue(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	/**
	 * Default path for API calls; it always attaches the bearer token.
	 */
	protected void sendRequest(Request<?>  request) {
		sendRequest(request, true);
	}

	/**
	 * The token exchange passes addToken false so its own request carries no Authorization header.
	 */
	protected void sendRequest(Request<?>  request, boolean addToken) {
		// Lazily loads a stored token the first time a request is sent without one.
		if (accessToken == null || accessToken.equals("")) {
			accessToken = Defines.getAccessToken(Global.getInstance());
		}

		// Uses whatever token is current at send time, so requests resent after a refresh carry
		// the new token.
		if (addToken) {
			request.addHeader("Authorization", "Bearer " + accessToken);
		}

		// Must come before the request is queued, so the matching onIdle in a listener always has
		// a prior increment.
		onBusy();
		Log.i(LOG_TAG, "sendRequest");
		if(accessToken == null || accessToken.equals("")){
			Log.e("access", "NULLLLL");
		}
		Log.e(LOG_TAG, String.format("Requesting %s, %s", counter, request.getUrl()));


		// Volley delivers the result to the wrapped listeners, which call onIdle and then the
		// caller's callback.
		requestQueue.add(request);
	}

	/**
	 * With counter at 0, the increment makes it 1 and onBusy fires; a second concurrent request
	 * makes it 2 and fires nothing.
	 */
	private void onBusy() {
		Log.i(LOG_TAG, String.format("Started: %d", ++counter));
		if (counter <= 1) {
			try {
				busyListener.onBusy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With two requests in flight, the first completion leaves 1 and stays silent; the second
	 * leaves 0 and fires onIdle.
	 */
	private void onIdle() {
		int c = --counter;
		Log.i(LOG_TAG, String.format("Finished: %d", c));
		// Only the local copy is clamped, so the check below also fires if the shared count went
		// negative.
		if (c <= 0) c = 0;
		if (c == 0) {
			try {
				busyListener.onIdle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lowers the busy count for every error and routes a 401 to the refresh flow. All other errors
	 * go to handleError, which subclasses override.
	 */
	private class WrappedErrorListener implements Request.ErrorListener {
		private final ApiCallback<?> callback;

		/**
		 * Used by the anonymous subclasses, which override handleError and reach the caller's
		 * callback directly.
		 */
		WrappedErrorListener() {
			this(null);
		}

		WrappedErrorListener(ApiCallback<?> callback) {
			this.callback = callback;
		}

		/**
		 * Final, so a subclass cannot skip the onIdle call or the 401 routing. On a 401 the
		 * caller's callback is not told now; it depends on the parked copy being resent.
		 */
		@Override
		public final void onErrorResponse(Request<?> request, VolleyError error) {
			onIdle();
			Log.e(LOG_TAG, "", error);

			if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
				maybeHandleUnauth(request);
			} else {
				handleError(error);
			}
		}

		/**
		 * Hands the error to the caller's onFailure by default. A subclass overrides this to read
		 * some statuses as answers.
		 */
		protected void handleError(VolleyError error) {
			if (callback != null) {
				callback.onFailure(error);
			}
		}
	}

	/**
	 * Only lowers the busy count. Each call site subclasses it, calls super first, then forwards
	 * the result to its callback.
	 */
	private class WrappedListener<T> implements Response.Listener<T> {
		@Override
		public void onResponse(T response) {
			onIdle();
		}
	}

	/**
	 * Parks a copy of the failed request, then starts a refresh unless one is already running.
	 */
	private void maybeHandleUnauth(final Request<?> request) {
		// Without a refresh token nothing can be retried, so the app is told at once and the
		// request is not parked.
		if (refreshToken == null || refreshToken.equals("")) {
			handleUnauth();
			return;
		}
		//we can try reauth with refresh tokens
		synchronized (this) {
			// Added under the lock before the flag is checked, so a request arriving during a
			// refresh is still resent when that refresh completes.
			pendingRequests.add(request.copy());

			if (refreshingTokens) {
				Log.i(LOG_TAG, "Already reauthenticating... Wait");
				return;
			}

			refreshingTokens = true;
		}

		Log.i(LOG_TAG, "Trying to reauthenticate");

		// Runs outside the lock, and only for the caller that set refreshingTokens to true.
		refreshTokens();
	}

	/**
	 * Asks the app to re-authenticate, for example with a fresh login.
	 */
	private void handleUnauth() {
		if (unauthHandler != null) {
			unauthHandler.handle();
		}
	}

	/**
	 * Lets the app store the rotated pair. It is called after both fields are updated.
	 */
	private void handleNewTokens() {
		if (unauthHandler != null) {
			unauthHandler.onNewTokens(accessToken, refreshToken);
		}
	}


	/**
	 * Exchanges the refresh token for a new token pair using the client credentials.
	 */
	private void refreshTokens() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", Constants.CLIENT_ID);
		params.put("client_secret", Constants.CLIENT_SECRET);
		params.put("redirect_uri", Constants.REDIRECT_URI);
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", refreshToken);
		Log.i(LOG_TAG, "getScopeString:"+params.keySet());
		// Posted to the OAuth token endpoint directly rather than through makeUrl, so no base URL
		// and no mp4 suffix are added.
		AccessTokenRequest request = new AccessTokenRequest(
				Defines.OAUTH_TOKEN,
				params,
				new Response.Listener<Map<String, String>>() {
					@Override
					public void onResponse(Map<String, String> data) {
						Log.i(LOG_TAG, "AccessTokenRequest onResponse");
						// Balances the onBusy that sendRequest did for this exchange.
						onIdle();

						// Both tokens are replaced by what the server returns, so the old refresh
						// token is not reused.
						accessToken = data.get("access_token");
						refreshToken = data.get("refresh_token");

						handleNewTokens();

						// Cleared before resending, so a 401 on a resent request can start a fresh
						// exchange.
						synchronized (EtvRestClient.this) {
							refreshingTokens = false;
						}

						//resend pending requests
						reattemptPendingRequests();
					}
				},
				new Request.ErrorListener() {
					@Override
					public void onErrorResponse(Request<?> request, VolleyError error) {
						// The flag is cleared on every error, but the parked requests stay in the
						// list until a later refresh succeeds.
						onIdle();
						synchronized (EtvRestClient.this) {
							refreshingTokens = false;
						}
						if (error.networkResponse != null) {

							Log.e(LOG_TAG, "error.networkresponse status:"+error.networkResponse.statusCode);
							// Only a 400 is read as a refused refresh token and passed to the
							// unauthenticated handler. Other statuses, and errors with no network
							// response, leave the app uninformed.
							if (error.networkResponse.statusCode == 400) {
								//bad refresh token
								try {
									String jsonString = new String(
											error.networkResponse.data, "UTF-8");

									Log.i(LOG_TAG, "Error 400:" + jsonString);
								} catch (UnsupportedEncodingException e1) {
									Log.e(LOG_TAG, "catch error:",e1);
								}

								// Called after the response body is logged, whether or not
								// decoding it as UTF-8 succeeded.
								handleUnauth();
							}

						}
					}
				}
		);

		// Still counted as busy work through sendRequest, which is why both listeners above call
		// onIdle.
		sendRequest(request, false);
	}

	/**
	 * Resends the parked requests with the current token.
	 */
	private void reattemptPendingRequests() {
		List<Request<?>> old;

		// Swaps in a new list under the lock, so 401s during the resend collect in a separate list
		// and the loop never sees a list that is being modified.
		synchronized (this) {
			old = pendingRequests;
			pendingRequests = new ArrayList<Request<?>>();
		}

		// Each request goes through sendRequest again, so it raises the busy count and carries the
		// new bearer token.
		for (final Request<?>  request: old) {
			Log.i(LOG_TAG, "Retrying: " + request.getRawUrl());
			sendRequest(request);
		}
	}
}
