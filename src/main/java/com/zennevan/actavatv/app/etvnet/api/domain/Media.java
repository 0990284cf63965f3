/*
 * Mutable model of one catalogue entry as JsonParser.parseMedia fills it: public fields with
 * matching getters and setters, a nested channel, mark and file list, and two enums for entry type
 * and watch progress. getPreferredFile picks a format and bitrate from the parsed files for a
 * wanted bitrate, favouring mp4 over any other format.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Media {

    public Long id;
    public String name;
    public String shortName;
    public String description;
    public int rating;
    public Date on_air;
    public int duration;
    /**
     * Integer, so it can stay null when the JSON has no usable year.
     */
    public Integer year;
    public int seriesNum;
    public String thumb;
    public Bitmap thumbBitmap;

    /**
     * Starts as NOT_WATCHED, which is kept when the JSON lacks watch_status.
     */
    public WatchStatus watchStatus = WatchStatus.NOT_WATCHED;

    public Channel channel;

    public String tag;

    /**
     * null for entries without a numeric parent.
     */
    public Long parent;

    public MediaType type;

    public int childrenCount;

    public List<File> files;

    public Mark mark;

    /**
     * Neither nextItem nor prevItem is set by JsonParser; both stay null until a setter is called.
     */
    public Long nextItem;

    public Long prevItem;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Date getOn_air() {
        return on_air;
    }

    public void setOn_air(Date on_air) {
        this.on_air = on_air;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public int getChildrenCount() {
        return childrenCount;
    }

    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public Mark getMark() {
        return mark;
    }

    public void setMark(Mark mark) {
        this.mark = mark;
    }

    public Long getPrevItem() {
        return prevItem;
    }

    public void setPrevItem(Long prevItem) {
        this.prevItem = prevItem;
    }

    public Long getNextItem() {
        return nextItem;
    }

    public void setNextItem(Long nextItem) {
        this.nextItem = nextItem;
    }

    public WatchStatus getWatchStatus() {
        return watchStatus;
    }

    public void setWatchStatus(WatchStatus watchStatus) {
        this.watchStatus = watchStatus;
    }

    /**
     * Returns the short name, so printing a Media shows it; the result is null if the short name
     * was never set.
     */
    public String toString() {
        return shortName;
    }

    public enum MediaType {
        MediaObject,
        Container
    }

    public enum WatchStatus {
        NOT_WATCHED,
        STARTED,
        WATCHED
    }

    /**
     * Splits bitrates into mp4 and everything else, and uses the other formats only when there is
     * no mp4. Returns a new File holding just format and bitrate, not an element of files, and
     * null when files is empty; files itself must not be null.
     */
    public File getPreferredFile(int preferred) {
        File resultFile = null;
        List<Integer> mp4bitrates = new ArrayList<Integer>();
        List<Integer> wmvbitrates = new ArrayList<Integer>();
        for (File file : files) {
            if (file.getFormat().equals("mp4")) {
                mp4bitrates.add(file.getBitrate());
            } else {
                wmvbitrates.add(file.getBitrate());
            }
        }

        // Example: mp4 bitrates 400, 800 and 1500 with preferred 1200 have no exact match. The
        // search starts at the lowest, 400, moves to 800, skips 1500 as too high and returns mp4
        // at 800. With preferred 300 nothing fits, so the lowest, 400, is returned.
        if (!mp4bitrates.isEmpty()) {
            if (mp4bitrates.contains(preferred)) {
                return new File("mp4", preferred);
            }

            // Sorting serves only to find the lowest bitrate as the fallback starting value.
            Integer[] sortedArray = mp4bitrates.toArray(new Integer[]{});
            Arrays.sort(sortedArray);
            int maxBitrate = sortedArray[0];
            for (int br : mp4bitrates) {
                if (br > maxBitrate && br <= preferred) {
                    maxBitrate = br;
                }
            }

            resultFile = new File("mp4", maxBitrate);
        } else if (!wmvbitrates.isEmpty()) {
            // Other formats use their own bitrate ladder: preferred 400 maps to 250, 1200 stays
            // 1200, and any other value maps to 600.
            int mappedBitrate = 600;
            switch (preferred) {
                case 400:
                    mappedBitrate = 250;
                    break;
                case 1200:
                    mappedBitrate = 1200;
                    break;
            }
            if (wmvbitrates.contains(mappedBitrate)) {
                return new File("wmv", mappedBitrate);
            }

            // The fallback compares against preferred, not mappedBitrate. With bitrates 250 and
            // 450 and preferred 800, 600 is missing, so 450 is chosen as the highest not above
            // 800.
            Integer[] sortedArray = wmvbitrates.toArray(new Integer[]{});
            Arrays.sort(sortedArray);
            int maxBitrate = sortedArray[0];
            for (int br : wmvbitrates) {
                if (br > maxBitrate && br <= preferred) {
                    maxBitrate = br;
                }
            }

            resultFile = new File("wmv", maxBitrate);
        }

        return resultFile;
    }
}
