/*
 * Holds one worksite row and relates it to the map and to the current resource. fromStatement
 * fills the fields by position, getBoundingBox and getShapes load its geometries through
 * SyncDatabase, isActiveFor checks its LohkoResource row, and notifyChanged stores it as the
 * active worksite and broadcasts its bounding box.
 */
package com.melletor.karttaselaincore.database.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jsqlite.Stmt;

public class WorkSite implements SyncTypes {

    private static final String logTag = "h";
    public String id;
    public long version;
    public String worksiteCode;
    public String storageCode;
    public String contractCode;
    public String ownerCode;
    public String tSop;
    public String tKoodi;
    public String tPiste;
    public String vKoodi;
    public String vSeli;
    public String mapSelection;
    public String reference;
    public String startCode;
    public String endCode;
    public String notes;
    public String region;
    public String areaCode;
    public String regionName;
    public String mapStatus;
    public boolean active;
    public String locationName;
    public String locationCode;
    public String locationInfo;
    public boolean locked;
    public boolean open;
    public String kind;
    public String kindDetail;
    public String province;
    public String municipality;
    public String village;
    public String parcel;
    public String block;
    public String resourceCode;
    public boolean closed;
    public Date startDate;
    public Date endDate;
    public boolean finished;
    public String workType;
    public String workNote;
    public String workState;
    public String workNumber;
    public String workDescription;
    public Integer copies;
    public boolean printed;
    public String extraInfo;

    /**
     * Bounding box of this worksite's geometries with a margin; coordinates outside Finland are skipped.
     */
    public BoundingBox getBoundingBox(Context context) {
        // A coordinate is kept only when x lies strictly between 20.6455928891 and 31.5160921567
        // and y lies between 59.846373196 and 70.1641930203 inclusive; others are logged and
        // dropped, so a worksite with no coordinate inside gets null.
        List<MapFeature> features = SyncDatabase.getInstance(context).getWorksiteGeometries(this);
        List<Coordinate> coords = new ArrayList<>();

        for (MapFeature feature : features) {
            Geometry geom = feature.getGeometry();
            if (geom != null) {
                for (Coordinate c : geom.getCoordinates()) {
                    if (c.x > 20.6455928891 && c.x < 31.5160921567 && c.y <= 70.1641930203 && c.y >= 59.846373196) {
                        coords.add(c);
                    } else {
                        Log.w(logTag, "Coordinates outside Finland for worksite "+worksiteCode +
                                (feature.source != null ? " varasto " + feature.source : "") + " : " + c);
                    }
                }
            }
        }

        if (coords.size() > 0) {
            // North and east may start at 0 because every kept coordinate is positive after the
            // filter; south and west start at Double.MAX_VALUE so the first coordinate replaces
            // them. y is used as latitude and x as longitude.
            double north = 0;
            double east = 0;
            double south = Double.MAX_VALUE;
            double west = Double.MAX_VALUE;

            for (Coordinate c : coords) {
                north = Math.max(north, c.y);
                east = Math.max(east, c.x);
                south = Math.min(south, c.y);
                west = Math.min(west, c.x);
            }

            // The box grows by 30% of its span on each side, plus 0.0000001 so a single point or a
            // flat line still gives a non-empty box; for example south 60 and north 61 give
            // latMargin 0.3000001 and a span from 59.6999999 to 61.3000001.
            double m = 0.3;
            double latMargin = (north - south) * m + 0.0000001;
            double lngMargin = (east - west) * m + 0.0000001;

            return new BoundingBox(
                    north + latMargin, //n
                    east + lngMargin, //e
                    south - latMargin, //s
                    west - lngMargin); //w
        }
        return null;
    }

    /**
     * Runs the same geometry query as getBoundingBox but returns the features unfiltered,
     * including coordinates outside the bounds.
     */
    public List<MapFeature> getShapes(Context context) {
        return SyncDatabase.getInstance(context).getWorksiteGeometries(this);
    }

    /**
     * Determine trivially if worksite is active for current resource.
     */
    public boolean isActiveFor(Context context) {
        // True only when the worksite is neither closed nor open, a LohkoResource row exists for
        // the current resource and this worksite, and that row's active flag is set.
        Integer resourceCode = AppSettings.getResourceId(context);
        LohkoResource lr = SyncDatabase.getInstance(context).getLohkoResource(resourceCode, worksiteCode);
        return !closed && !open && (lr != null) && lr.active;
    }

    @Override
    public boolean equals(Object o) {
        // WorkSites compare by id alone; any other object falls back to Object.equals, which is
        // identity.
        if (o instanceof WorkSite) {
            WorkSite ws = ((WorkSite)o);
            return id.equals(ws.id);
        }
        return super.equals(o);
    }

    /**
     * The active worksite is recorded before the geometry query runs; the worksite_boundingbox
     * extra is left out when no coordinate passed the filter, so receivers must handle its
     * absence.
     */
    public void notifyChanged(Context c) {
        AppSettings.setActiveWorksiteId(c, this.worksiteCode);
        BoundingBox box = getBoundingBox(c);
        Intent intent = new Intent("broadcast_work_site_changed");
        if (box != null) {
            intent.putExtra("worksite_boundingbox", (Parcelable)box);
        }
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public static WorkSite fromStatement(Stmt response) {
        // Reads by position with a running index c, so the statement's columns must come in
        // exactly this order, 46 of them from 0 to 45, and a new field means a new column at the
        // same position.
        WorkSite ws = new WorkSite();

        int c = 0;
        ws.id = response.column_string(c++);
        ws.version = response.column_long(c++);
        ws.worksiteCode = response.column_string(c++);
        ws.storageCode = response.column_string(c++);
        ws.contractCode = response.column_string(c++);
        ws.ownerCode = response.column_string(c++);
        ws.tSop = response.column_string(c++);
        ws.tKoodi = response.column_string(c++);
        ws.tPiste = response.column_string(c++);
        ws.vKoodi = response.column_string(c++);
        ws.vSeli = response.column_string(c++);
        ws.mapSelection = response.column_string(c++);
        ws.reference = response.column_string(c++);
        ws.startCode = response.column_string(c++);
        ws.endCode = response.column_string(c++);
        ws.notes = response.column_string(c++);
        ws.region = response.column_string(c++);
        ws.areaCode = response.column_string(c++);
        ws.regionName = response.column_string(c++);
        ws.mapStatus = response.column_string(c++);
        // Nullable flag and date columns are checked before reading, leaving false or null when
        // NULL; c is advanced after the if so later positions stay aligned either way.
        if (response.column(c) != null) {
            ws.active = response.column_int(c) == 1;
        }
        c++;
        ws.locationName = response.column_string(c++);
        ws.locationCode = response.column_string(c++);
        ws.locationInfo = response.column_string(c++);
        if (response.column(c) != null) {
            ws.locked = response.column_int(c) == 1;
        }
        c++;
        if (response.column(c) != null) {
            ws.open = response.column_int(c) == 1;
        }
        c++;
        ws.kind = response.column_string(c++);
        ws.kindDetail = response.column_string(c++);
        ws.province = response.column_string(c++);
        ws.municipality = response.column_string(c++);
        ws.village = response.column_string(c++);
        ws.parcel = response.column_string(c++);
        ws.block = response.column_string(c++);
        ws.resourceCode = response.column_string(c++);
        if (response.column(c) != null) {
            ws.closed = response.column_int(c) == 1;
        }
        c++;
        if (response.column(c) != null) {
            // Dates are stored as epoch milliseconds and converted with new Date(long).
            ws.startDate = new Date(response.column_long(c));
        }
        c++;
        if (response.column(c) != null) {
            ws.endDate = new Date(response.column_long(c));
        }
        c++;
        if (response.column(c) != null) {
            ws.finished = response.column_int(c) == 1;
        }
        c++;
        ws.workType = response.column_string(c++);
        ws.workNote = response.column_string(c++);
        ws.workState = response.column_string(c++);
        ws.workNumber = response.column_string(c++);
        ws.workDescription = response.column_string(c++);
        ws.copies = response.column_int(c++);
        if (response.column(c) != null) {
            ws.printed = response.column_int(c) == 1;
        }
        c++;
        ws.extraInfo = response.column_string(c++);
        return ws;
    }
}
