package com.melletor.karttaselaincore.database.offlinemaps;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * One row of the map_feedbacks table: a feedback about a map, "pending" until uploaded, then
 * "sent".
 */
public class MapFeedback {

    public String id;
    public String status;
    public String mapId;
    public long createdTimestamp;
    public String target;
    public String reason;
    public String description;
    public double latitude;
    public double longitude;

    /**
     * The creation time as date and time in the device's format.
     */
    public String getSubtitleText(Context context) {
        Date date = new Date(createdTimestamp);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
