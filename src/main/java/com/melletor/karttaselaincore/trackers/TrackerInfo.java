/*
 * Holds one tracker's latest reported state in public mutable fields and turns its update time and
 * speed into a display string. describeLastUpdate first corrects the age by the stored server time
 * difference, then chooses between relative and absolute wording.
 */
package com.melletor.karttaselaincore.trackers;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackerInfo {
    public LatLng position;
    public Long timestamp;
    public Double speed;
    public String tag;
    public String extraInfo;
    public String title;

    public TrackerInfo(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    /**
     * Returns null when no timestamp is set. Example: a corrected age of 125000 ms gives 125 s,
     * which is 2 minutes, so the minutes string is used; 45000 ms gives 0 minutes, so the seconds
     * string shows 45. Negative ages from clock skew are clamped to 0.
     */
    public String describeLastUpdate(Context context) {
        if (timestamp != null) {
            long diff = System.currentTimeMillis() - timestamp - CorePreferences.getServerTimeDifference(context);
            String info;
            // Updates older than an hour are shown as a full date and time
            if (diff > 3600000L) {
                info = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss").format(new Date(timestamp));
            } else {
                long diffSeconds = diff / 1000L;
                long diffMinutes = diffSeconds / 60L;

                if (diffMinutes < 1L) {
                    info = String.format(context.getString(R.string.tracker_update_time_seconds_ago), Math.max(0L, diffSeconds));
                } else {
                    info = String.format(context.getString(R.string.tracker_update_time_minutes_ago), Math.max(0L, diffMinutes));
                }
            }

            if (speed != null) {
                // The factor 3.6 converts metres per second to km/h, so a speed of 10 is shown as
                // 36.
                double speedKmh = speed * 3.6;
                info += " (" + String.format(context.getString(R.string.route_speed_value), speedKmh) + ")";
            }

            return info;
        } else {
            return null;
        }
    }
}
