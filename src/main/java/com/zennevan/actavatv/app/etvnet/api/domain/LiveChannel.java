/*
 * A live channel with its access and favourite flags, format, thumbnail, current show and list of
 * streams. getPreferredFile picks one stream from files for a requested bitrate. files has only a
 * setter and the method loops over it, so the list must be set before getPreferredFile is called.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

import java.util.List;

public class LiveChannel {

    public Long id;
    public String name;
    public boolean allowed;
    public boolean favorite;
    public String format;
    public String thumb;
    public LiveShow currentShow;
    public List<File> files;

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

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public LiveShow getCurrentShow() {
        return currentShow;
    }

    public void setCurrentShow(LiveShow currentShow) {
        this.currentShow = currentShow;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    /**
     * The file of the preferred bitrate, else the highest one below it, else the lowest one; null
     * when the channel has no files.
     */
    public File getPreferredFile(int preferred) {
        File lowest = null;
        File best = null;
        for (File file : files) {
            // An exact match ends the loop at once: with bitrates 400, 800 and 1200, preferred 800
            // gives 800.
            if (file.getBitrate() == preferred) {
                return file;
            }
            // lowest is tracked on every pass as the fallback for when nothing lies below
            // preferred: with preferred 300 the same list gives 400. On equal bitrates the first
            // file is kept.
            if (lowest == null || file.getBitrate() < lowest.getBitrate()) {
                lowest = file;
            }
            // best holds the highest bitrate strictly below preferred: preferred 1000 gives 800.
            // The strict comparison keeps the first of equal bitrates.
            if (file.getBitrate() < preferred && (best == null || file.getBitrate() > best.getBitrate())) {
                best = file;
            }
        }
        return best != null ? best : lowest;
    }

    public String toString() {
        return name;
    }
}
