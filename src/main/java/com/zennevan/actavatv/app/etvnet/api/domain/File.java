/*
 * One stream of a live channel: its format and bitrate, which LiveChannel.getPreferredFile
 * compares to pick a stream. toString gives both, e.g. "mp4 800", and the empty constructor leaves
 * the fields for the setters.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class File {

    public String format;
    public int bitrate;

    public File() {
    }

    public File(String format, int bitrate) {
        this.format = format;
        this.bitrate = bitrate;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String toString() {
        return format + " " + bitrate;
    }
}
