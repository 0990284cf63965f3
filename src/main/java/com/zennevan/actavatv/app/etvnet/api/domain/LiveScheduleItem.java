/*
 * One schedule entry, filled field by field by JsonParser.parseLiveScheduleArray; getTimeFrame
 * renders its start and finish as an hour-and-minute range.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveScheduleItem {

    public String rating;
    public String name;
    public Date startTime;
    public Date finishTime;
    public boolean currentShow;
    public Long mediaId;
    /**
     * Returns "" when either time is null; otherwise, e.g., "19:30 - 20:15" in 24-hour form and
     * the default time zone.
     */
    public String getTimeFrame() {
        if (startTime == null || finishTime == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        return format.format(startTime) + " - " + format.format(finishTime);
    }
}
