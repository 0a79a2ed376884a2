/*
 * Holds one downloaded or downloading map area as plain public fields: its map and overlays, tile
 * counts, four corner coordinates of the area plus optional tile-grid corners, and a creation time
 * that getDateText turns into display text.
 */
package com.melletor.karttaselaincore.database.offlinemaps;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;

/**
 * One row of the offline_maps table: a downloaded (or downloading) map area.
 */
public class OfflineMapEntry {

    public String id;
    public String name;
    public boolean allowDownloadWithoutWifi;
    public int tilesCount;
    public int tilesDownloaded;
    public Long size;
    public String mapId;
    public List<String> mapOverlayIds;
    public String status;
    public int version;
    public long createdTimestamp;

    public double latSouthWest;
    public double lonSouthWest;
    public double latNorthWest;
    public double lonNorthWest;
    public double latNorthEast;
    public double lonNorthEast;
    public double latSouthEast;
    public double lonSouthEast;

    /**
     * These are boxed, so each can be null, unlike the plain double corners above.
     */
    public Double latSouthWestTile;
    public Double lonSouthWestTile;
    public Double latNorthWestTile;
    public Double lonNorthWestTile;
    public Double latNorthEastTile;
    public Double lonNorthEastTile;
    public Double latSouthEastTile;
    public Double lonSouthEastTile;

    /**
     * The creation time as date and time in the device's format.
     */
    public String getDateText(Context context) {
        // createdTimestamp is read as milliseconds since the epoch; the text is the device-format
        // date, a space, then the device-format time.
        Date date = new Date(createdTimestamp);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
