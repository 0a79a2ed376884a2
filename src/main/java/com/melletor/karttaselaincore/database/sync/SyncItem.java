/*
 * Represents a syncable map item, either a place or a route, identified by a string id. The
 * no-argument constructor draws a random UUID, both constructors set type "place" and equal
 * creation and update times, equality and hashing depend only on the id, and delete clears the
 * preferences, database row and folder tied to it.
 */
package com.melletor.karttaselaincore.database.sync;

import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Generic marker.
 */
public class SyncItem {
    private static final String logTag = "a";

    public String id;
    public String description;
    public String name;
    public String notes;
    public String contact;
    public LatLng location;
    public long createdAt;
    public long updatedAt;
    public String type;
    public String memberIdsJson;
    public boolean dirty;
    public boolean selected;
    /**
     * This is the hash of the id taken once in the constructor; reassigning id later leaves
     * hashCode on the old value, so id must stay fixed while the item sits in a hash-based
     * collection.
     */
    private int idHash;

    public SyncItem(String id) {
        this.id = id;
        notes = "";
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
        this.type = "place";
        this.memberIdsJson = "";
        this.dirty = false;
        this.idHash = this.id.hashCode();
    }

    public SyncItem() {
        this(UUID.randomUUID().toString());
    }

    /**
     * Stops a route recording first if it targets this item, then hides the annotation, clears the
     * selection if it was this item, deletes the database row and finally removes the item's
     * folder when it exists.
     */
    public void delete(Context context) {
        if (id.equals(CorePreferences.getRecordedRouteLocalId(context))) {
            RouteRecorder.getInstance().stopRecording(context);
        }
        CorePreferences.setAnnotationShown(context, id, false);
        if (id.equals(CorePreferences.getSelectedMarkerId(context))) {
            CorePreferences.setSelectedMarkerId(context, null);
        }
        SyncDatabase2.getInstance(context).deleteAnnotation(id);
        File folder = StorageFolders.getAnnotationsFolder(context, id);
        if (folder.exists()) {
            StorageFolders.deleteRecursively(folder);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        // Items of different runtime classes, subclasses included, are never equal, and a null id
        // on either side gives false even when comparing an item with itself.
        if (getClass() != o.getClass()) return false;
        final SyncItem other = (SyncItem) o;

        if (this.id != null && other.id != null) return this.id.equals(other.id);
        return false;
    }

    @Override
    public int hashCode() {
        return idHash;
    }

    public boolean isRoute() {
        return type.equals("route");
    }

    public boolean isPlace() {
        return type.equals("place");
    }

    /**
     * Parses memberIdsJson as a JSON array of strings, so ["a","b"] gives a and b; an empty or
     * null string gives an empty list, and on a parse error the ids read before it are returned.
     */
    public List<String> getMemberIds() {
        List<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(memberIdsJson)) {
            try {
                JSONArray array = new JSONArray(memberIdsJson);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }
}
