/*
 * Holds the show currently on a live channel, built by JsonParser.parseLiveChannel from its
 * current_show object; getTimeFrame renders the show's times.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveShow {

    public final String title;

    public final Date startTime;

    public final Date endTime;

    /**
     * Keeps the given Date references as they are; either may be null when its text could not be
     * parsed.
     */
    public LiveShow(String title, Date startTime, Date endTime) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Empty string if either time is missing, else HH:mm - HH:mm in the default time zone, e.g.
     * "09:00 - 10:30".
     */
    public String getTimeFrame() {
        if (startTime == null || endTime == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        return format.format(startTime) + " - " + format.format(endTime);
    }

}
