/*
 * Describes how a change to a row of the worksite_geometries table is shown, using lower-case
 * column names and a key of pvt, vkoodi, luokka and teksti. The integer luokka drives most of the
 * display. It picks or suppresses the header, becomes text through MapFeature.getTypeName, and
 * decides whether teksti is displayed. findRecord ties the row to a WorkSite by pvt, and
 * buildExtraInfo returns teksti as extra text.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.R;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.Map;
import java.util.Set;

public class WorksiteGeometryChange extends BaseChange {
    WorksiteGeometryChange(Context context) {
        super(context);
    }

    @Override
    protected void addBooleanFields(Set<String> booleanFields) {

    }

    @Override
    protected void addKeyFields(Set<String> keyFields) {
        keyFields.add("pvt");
        keyFields.add("vkoodi");
        keyFields.add("luokka");
        keyFields.add("teksti");
    }

    @Override
    protected void addLabels(int operation, Map<String, Integer> labels) {
        labels.put("wkb_geometry", R.string.worksitegeometry_wkbGeometry);
        labels.put("teksti", R.string.worksitegeometry_teksti);
        labels.put("luokka", R.string.worksitegeometry_luokka);
    }

    @Override
    protected void addValueListNames(Map<String, String> index) {

    }

    @Override
    protected void addYesNoFields(Set<String> yesNoFields) {

    }

    @Override
    public String buildHeader(int operation, Context context, Map<String, Object> objectMap) {
        Object tyyppi = objectMap.get("luokka");
        if (tyyppi != null) {
            // luokka must be an integer in text form, because anything else makes Integer.valueOf
            // throw.
            int luokka = Integer.valueOf(tyyppi.toString());
            // For operations 66 and 55 the listed classes get no header at all. So luokka 204
            // under operation 55 yields null, while under operation 1 it gets a type-name header.
            if ((operation == 66 || operation == 55)
                    && ArrayUtils.contains(new int[]{204, 205, 219, 217, 220, 218, 206, 101, 102, 103,
                    104, 105, 106, 300, 77}, luokka))
                return null;
            // Classes 200, 211 and 212 get a fixed-text header with pvt and vkoodi. Every other
            // class falls through to a header built from MapFeature.getTypeName and pvt.
            switch (luokka) {
                case 200:
                case 211:
                case 212:
                    return "Varaston karttamerkintä " + objectMap.get("pvt") + " " +
                            objectMap.get("vkoodi") + "\n";
            }
            return MapFeature.getTypeName(context, luokka) +
                    " " + objectMap.get("pvt") + "\n";
        }
        // This is reached only when luokka is missing from the map.
        return "???<";
    }

    @Override
    public boolean usesLocalLookup() {
        return true;
    }

    @Override
    public String getTableName() {
        return "worksite_geometries";
    }

    @Override
    public WorkSite findRecord(Context context, Map<String, Object> objectMap) {
        Object pvt = objectMap.get("pvt");
        if (pvt == null)
            return null;
        SyncDatabase db = SyncDatabase.getInstance(context);
        return db.getLohko(pvt.toString());
    }

    @Override
    String formatRawValue(Context context, String key, Object value, Map<String, Object> objectMap) {
        // The geometry is never formatted here and luokka becomes its type name. All other values
        // use their own toString rather than the base formatting.
        if (key.equals("wkb_geometry")) {
            return null;
        } else if (key.equals("luokka"))
            return MapFeature.getTypeName(context, Integer.valueOf(value.toString()));
        else
            return value.toString();
    }

    @Override
    public String qualifyKey(String key) {
        if (key == null)
            return "pvt";
        else
            return key + "pvt";
    }

    @Override
    String toDisplayString(String fieldName, Object value, Map<String, Object> objectMap) {
        if (fieldName.equals("wkb_geometry")) {
            // The raw geometry bytes are turned into text with the platform default charset. A
            // null geometry falls through to the base conversion.
            if (value != null)
                return new String((byte[])value);
        }
        if (fieldName.equals("teksti")) {
            Object luokka = objectMap.get("luokka");
            if (luokka != null) {
                int type = Integer.valueOf(luokka.toString());
                // These are the same three classes that buildHeader gives a fixed-text header, and
                // for them teksti is not displayed.
                if (type == 200 ||
                        type == 212 ||
                        type == 211)
                    return null;
            }
        }
        return super.toDisplayString(fieldName, value, objectMap);
    }

    @Override
    public String buildExtraInfo(Context context, Map<String, Object> objectMap) {
        Object teksti = objectMap.get("teksti");
        if (teksti != null)
            return teksti.toString();
        return null;
    }
}
