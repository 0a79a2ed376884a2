/*
 * Holds one stored feature whose identity is its uuid string: equals and hashCode look only at
 * uuid. fromCursor keeps the raw WKB bytes. getGeometry parses them on first use, and getArea asks
 * SyncDatabase for a value on first use. Both keep their result on the instance.
 */
package com.melletor.karttaselaincore.database.sync;

import android.content.Context;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBReader;

import java.util.UUID;

import jsqlite.Stmt;

/**
 * Field feature in database.
 */
public class Feature {
    /**
     * Logger tag.
     */
    private static final String TAG = "k";

    public String pvt;
    public String rivi;
    public String tsop;
    public String code;
    public String name;
    public String label;
    public String note;
    public byte[] wkb;
    public Geometry geometry;
    public long createdAt;
    public long updatedAt;

    public final String uuid;

    /**
     * Computed once from the final uuid in the constructor, so it always agrees with equals.
     */
    public final int hash;

    private Double cachedArea;

    public Feature(String uuid) {
        this.uuid = uuid;
        hash = this.uuid.hashCode();
    }

    public Feature() {
        this(UUID.randomUUID().toString());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Feature other = (Feature) o;
        return uuid != null && other.uuid != null && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Column 0 must hold the uuid, which becomes the identity; the other columns follow by fixed
     * index, ending with the WKB blob at index 10.
     */
    protected static Feature fromCursor(Stmt c) {
        Feature field = new Feature(c.column_string(0));

        field.code=c.column_string(1);
        field.name=c.column_string(2);
        field.label=c.column_string(3);
        field.note=c.column_string(4);
        field.pvt=c.column_string(5);
        field.rivi=c.column_string(6);
        field.tsop=c.column_string(7);
        field.createdAt = c.column_long(8);
        field.updatedAt = c.column_long(9);
        field.wkb = c.column_bytes(10);

        return field;
    }

    public Geometry getGeometry() {
        if(wkb == null)
            return null;

        if(geometry != null)
            return geometry;

        WKBReader reader = new WKBReader();

        try {
            geometry = reader.read(wkb);
        }
        catch(Exception e) {
            // On a parse failure geometry stays null, so the next call tries to parse again.
            e.printStackTrace();
            return null;
        }

        return geometry;
    }

    public double getArea(Context context) {
        if(wkb == null)
            return 0;

        // Cached after the first call, so a later change to wkb does not change the returned
        // value.
        if(cachedArea == null)
            cachedArea = SyncDatabase.getInstance(context).calculateRouteLength(wkb, false);

        return cachedArea;
    }
}
