/*
 * Describes lohko rows for change notifications: a row is keyed and looked up by its PVT code,
 * KuljetusKielto is shown as yes/no text, and a VaNum change is reported without its values.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;

import java.util.Map;
import java.util.Set;

public class LohkoChange extends BaseChange {
    @Override
    protected void addLabels(int machineType, Map<String, Integer> labels) {
        labels.put("KuljetusKielto", R.string.lohko_Kuljetuskielto);
        labels.put("VaNum", R.string.lohko_VaNum);

        switch(machineType) {
            case 1:
                labels.put("HakkuukoneInfo", R.string.lohko_HakkuukoneInfo);
                break;
            case 2:
                labels.put("AjokoneInfo", R.string.lohko_AjokoneInfo);
                break;
            case 55:
            case 66:
                labels.put("KaukokuljHaketusInfo", R.string.lohko_KaukokuljHaketusInfo);
                break;
        }
    }

    @Override
    protected void addValueListNames(Map<String, String> valueListNames) {
    }

    @Override
    protected void addBooleanFields(Set<String> booleanFields) {
    }

    @Override
    protected void addYesNoFields(Set<String> yesNoFields) {
        yesNoFields.add("KuljetusKielto");
    }

    @Override
    protected void addKeyFields(Set<String> keyFields) {
        keyFields.add("PVT");
    }

    @Override
    public String buildHeader(int machineType, Context context, Map<String, Object> values) {
        return "<b>Lohko " + values.get("PVT") + "</b>\n";
    }

    @Override
    public String getTableName() {
        return "lohkos";
    }

    @Override
    public WorkSite findRecord(Context context, Map<String, Object> values) {
        Object id = values.get("PVT");
        return id == null ? null : SyncDatabase.getInstance(context).getLohko(id.toString());
    }

    @Override
    String formatRawValue(Context context, String name, Object value, Map<String, Object> values) {
        // Returning null here makes both old and new format to null, so SyncChange writes only
        // that VaNum changed.
        if (name.equals("VaNum")) {
            return null;
        } else {
            return super.formatRawValue(context, name, value, values);
        }
    }

    /**
     * Because this returns true, SyncChange takes the timestamp from the version of the lohko
     * found by findRecord rather than looking it up by row.
     */
    @Override
    public boolean usesLocalLookup() {
        return true;
    }

    /**
     * A prefix such as "old." gives "old.PVT" for the aliased queries; null gives the bare column.
     */
    @Override
    public String qualifyKey(String prefix) {
        return prefix != null ? prefix + "PVT" : "PVT";
    }

    LohkoChange(Context context) {
        super(context);
    }
}
