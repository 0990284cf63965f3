/*
 * Turns JSON objects and arrays from the API into domain objects. The single-object parsers catch
 * JSONException themselves and return a partly filled object. The array parsers skip any element
 * that fails and keep the rest in order. parseMediaArray and parseLiveChannelArray hand each
 * element to parseMedia and parseLiveChannel, which call parseFileArray for the nested files list;
 * only parsePagination lets JSONException reach its caller.
 */
package com.zennevan.actavatv.app.etvnet.api;

import com.zennevan.actavatv.app.etvnet.api.domain.BookmarkFolder;
import com.zennevan.actavatv.app.etvnet.api.domain.Channel;
import com.zennevan.actavatv.app.etvnet.api.domain.File;
import com.zennevan.actavatv.app.etvnet.api.domain.Genre;
import com.zennevan.actavatv.app.etvnet.api.domain.ItemPage;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveCategory;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveChannel;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveScheduleItem;
import com.zennevan.actavatv.app.etvnet.api.domain.LiveShow;
import com.zennevan.actavatv.app.etvnet.api.domain.Mark;
import com.zennevan.actavatv.app.etvnet.api.domain.Media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static Media parseMedia(JSONObject media, boolean isSearchResult) {
        Media result = new Media();

        // Required fields are read in order inside one try, so the first missing or mistyped key
        // ends parsing there. Earlier setters stay applied, later fields keep their defaults, and
        // the partial object is still returned. For example, a missing "tag" leaves tag, type,
        // childrenCount and files unset.
        try {
            result.setId(media.getLong("id"));
            result.setName(media.getString("name"));
            result.setShortName(media.getString("short_name"));
            result.setDescription(media.getString("description"));
            result.setRating(media.getInt("rating"));
            result.setDuration(media.getInt("duration"));
            // year is optional: a missing or non-numeric value leaves it null and parsing goes on.
            try {
                result.setYear(media.getInt("year"));
            } catch (JSONException e) {
            }
            result.setThumb(media.getString("thumb"));
            result.seriesNum = media.getInt("series_num");
            // Dates here use a space between date and time, unlike the 'T' form used by the live
            // parsers below.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // An unparsable on_air leaves the date null and parsing continues; a missing on_air
            // key instead throws JSONException to the outer catch.
            try {
                result.setOn_air(formatter.parse(media.getString("on_air")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                // 0 maps to NOT_WATCHED, 1 to STARTED and any other number, e.g. 2 or -1, to
                // WATCHED. A missing key keeps the field's default, NOT_WATCHED.
                switch (media.getInt("watch_status")) {
                    case 0:
                        result.setWatchStatus(Media.WatchStatus.NOT_WATCHED);
                        break;
                    case 1:
                        result.setWatchStatus(Media.WatchStatus.STARTED);
                        break;
                    default:
                        result.setWatchStatus(Media.WatchStatus.WATCHED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing or non-numeric parent becomes null rather than aborting the parse.
            try {
                result.setParent(media.getLong("parent"));
            } catch (JSONException e) {
                result.setParent(null);
            }

            Channel channel = new Channel();
            // org.json's getJSONObject throws on a missing key instead of returning null, so a
            // Media without "channel" stops here, with channel and mark left null.
            JSONObject channelObject = media.getJSONObject("channel");
            if (channelObject != null) {
                channel.setId(channelObject.getLong("id"));
                channel.setName(channelObject.getString("name"));
            }
            // The Mark is attached before its counts are read. A failure on count or total leaves
            // a Mark whose counts were never set, and the channel, set only afterwards, stays
            // null.
            Mark mark = new Mark();
            result.setMark(mark);
            mark.setCount(media.getJSONObject("mark").getInt("count"));
            mark.setTotal(media.getJSONObject("mark").getInt("total"));
            result.setChannel(channel);

            result.setTag(media.getString("tag"));
            // Only the exact text "MediaObject" gives MediaObject; every other value, including a
            // different letter case, is treated as Container.
            result.setType(
                    media.getString("type").equals("MediaObject")
                            ? Media.MediaType.MediaObject
                            : Media.MediaType.Container
            );

            result.setChildrenCount(media.getInt("children_count"));

            // Files are read last, so any earlier failure leaves files null;
            // Media.getPreferredFile iterates files and so needs a fully parsed object.
            result.setFiles(
                    parseFileArray(media.getJSONArray("files"))
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses each element with parseMedia, passing isSearchResult as false. An element that is not
     * an object is logged and skipped, while a partly parsed Media is still added.
     */
    public static List<Media> parseMediaArray(JSONArray content) {
        List<Media> result = new ArrayList<Media>();
        for (int i = 0; i < content.length(); i++) {
            try {
                JSONObject jsonMedia = content.getJSONObject(i);
                Media media = parseMedia(jsonMedia, false);
                result.add(media);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds one File per element from bitrate and format; an element missing either is logged and
     * skipped, and an empty array yields an empty list.
     */
    public static List<File> parseFileArray(JSONArray array) {
        List<File> result = new ArrayList<File>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                File file = new File();
                file.setBitrate(item.getInt("bitrate"));
                file.setFormat(item.getString("format"));
                result.add(file);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static LiveChannel parseLiveChannel(JSONObject item) {
        // Live times use the form with a 'T' separator and no zone, so they are read in the
        // device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        LiveChannel channel = new LiveChannel();

        try {
            channel.setName(item.getString("name"));
            channel.setId(item.getLong("id"));
            // allowed arrives as a number; any nonzero value, not just 1, counts as allowed.
            channel.setAllowed(item.getInt("allowed") != 0);
            channel.setFavorite(item.getBoolean("favorite"));
            channel.setFormat(item.getString("live_format"));
            // The literal text "null" is turned into a real null, so no thumbnail address is
            // stored for it.
            String icon = item.getString("icon");
            if (icon != null && icon.equals("null")) {
                icon = null;
            }
            channel.setThumb(icon);
            JSONObject currentShowJSON = null;
            // current_show is optional: if it is missing or not an object, the channel simply has
            // no current show.
            try {
                currentShowJSON = item.getJSONObject("current_show");
            } catch (JSONException e) {

            }
            if (currentShowJSON != null) {
                String title = currentShowJSON.getString("title");
                // An unparsable start or finish time becomes null, and LiveShow.getTimeFrame then
                // returns an empty string.
                Date startTime = null;
                try {
                    startTime = format.parse(currentShowJSON.getString("start_time"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date finishTime = null;
                try {
                    finishTime = format.parse(currentShowJSON.getString("finish_time"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                LiveShow show = new LiveShow(title, startTime, finishTime);
                channel.setCurrentShow(show);
            }

            // Files come last. If any required key before them fails, the outer catch swallows the
            // error without logging, and the channel is returned without files.
            channel.setFiles(
                    parseFileArray(item.getJSONArray("files"))
            );
        } catch (JSONException e) {

        }

        return channel;
    }

    /**
     * parseLiveChannel handles its own errors, so only an element that is not an object is logged
     * and skipped here.
     */
    public static List<LiveChannel> parseLiveChannelArray(JSONArray content) {
        List<LiveChannel> result = new ArrayList<LiveChannel>();
        for (int i = 0; i < content.length(); i++) {
            try {
                JSONObject item = content.getJSONObject(i);
                result.add(parseLiveChannel(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static List<LiveScheduleItem> parseLiveScheduleArray(JSONArray content) {
        List<LiveScheduleItem> result = new ArrayList<LiveScheduleItem>();
        // One formatter is created per call and reused for every element.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        for (int i = 0; i < content.length(); i++) {
            try {
                JSONObject item = content.getJSONObject(i);
                LiveScheduleItem showItem = new LiveScheduleItem();
                // rating is read as text here, unlike the integer rating of Media.
                showItem.rating = item.getString("rating");
                showItem.name = item.getString("name");
                // Unparsable times become null but keep the item. A missing rating, name, time key
                // or current_show drops the whole item.
                Date startTime = null;
                try {
                    startTime = format.parse(item.getString("start_time"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date finishTime = null;
                try {
                    finishTime = format.parse(item.getString("finish_time"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                showItem.startTime = startTime;
                showItem.finishTime = finishTime;
                showItem.currentShow = item.getBoolean("current_show");
                result.add(showItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Only id and name are read; an entry missing either is logged and skipped.
     */
    public static List<Channel> parseChannelArray(JSONArray array) {
        List<Channel> result = new ArrayList<Channel>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                Channel channel = new Channel();
                channel.setName(item.getString("name"));
                channel.setId(item.getLong("id"));
                result.add(channel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Each category is built through its constructor from id and name; an entry lacking either is
     * skipped.
     */
    public static List<LiveCategory> parseLiveCategoryArray(JSONArray array) {
        List<LiveCategory> result = new ArrayList<LiveCategory>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                LiveCategory category = new LiveCategory(item.getLong("id"), item.getString("name"));
                result.add(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Genres need name, id and count; an entry lacking any of them is left out.
     */
    public static List<Genre> parseGenreArray(JSONArray array) {
        List<Genre> result = new ArrayList<Genre>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                Genre genre = new Genre();
                genre.setName(item.getString("name"));
                genre.setId(item.getLong("id"));
                genre.setCount(item.getInt("count"));
                result.add(genre);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Folders need title, id and items_count; an entry lacking any of them is left out.
     */
    public static List<BookmarkFolder> parseBookmarkArray(JSONArray array) {
        List<BookmarkFolder> result = new ArrayList<BookmarkFolder>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                BookmarkFolder folder = new BookmarkFolder();
                folder.setTitle(item.getString("title"));
                folder.setId(item.getLong("id"));
                folder.setItemsCount(item.getInt("items_count"));
                result.add(folder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Unlike the other parsers, this lets JSONException propagate, so one missing key means no
     * page at all. has_next and has_previous fill the next and prev flags.
     */
    public static ItemPage<Media> parsePagination(JSONObject page) throws JSONException {
        ItemPage<Media> result = new ItemPage<Media>();
        result.setCount(page.getLong("count"));
        result.setPage(page.getInt("page"));
        result.setStart(page.getInt("start"));
        result.setEnd(page.getInt("end"));
        result.setPerPage(page.getInt("per_page"));
        result.setPages(page.getInt("pages"));
        result.setPages(page.getInt("pages"));
        result.setNext(page.getBoolean("has_next"));
        result.setPrev(page.getBoolean("has_previous"));
        return result;
    }
}
