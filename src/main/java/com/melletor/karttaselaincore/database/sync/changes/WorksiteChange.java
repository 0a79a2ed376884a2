/*
 * Describes how a change to a row of the worksites table is shown. The row is keyed on Hankenum
 * alone and has nine labelled fields but no value-list or yes/no fields. Unlike the storage
 * changes it does no local lookup, and findRecord returns no WorkSite.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;

import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.R;

import java.util.Map;
import java.util.Set;

public class WorksiteChange extends BaseChange {
    WorksiteChange(Context context) {
        super(context);
    }

    @Override
    protected void addBooleanFields(Set<String> booleanFields) {

    }

    @Override
    protected void addKeyFields(Set<String> keyFields) {
        keyFields.add("Hankenum");
    }

    @Override
    protected void addLabels(int operation, Map<String, Integer> labels) {
        labels.put("Nimi1A", R.string.worksite_Nimi1A);
        labels.put("Nimi1B", R.string.worksite_Nimi1B);
        labels.put("Los", R.string.worksite_Los);
        labels.put("Pno", R.string.worksite_Pno);
        labels.put("Ptp", R.string.worksite_Ptp);
        labels.put("PuhKoti", R.string.worksite_PuhKoti);
        labels.put("PuhTyo", R.string.worksite_PuhTyo);
        labels.put("PuhMatka", R.string.worksite_PuhMatka);
        labels.put("Vastuu", R.string.worksite_Vastuu);
    }

    @Override
    protected void addValueListNames(Map<String, String> index) {

    }

    @Override
    protected void addYesNoFields(Set<String> yesNoFields) {

    }

    @Override
    public String buildHeader(int operation, Context context, Map<String, Object> objectMap) {
        // Only the Hankenum key goes into the header, so Hankenum 42 gives "Työmaa 42" followed by
        // a newline.
        return "Työmaa " + objectMap.get("Hankenum") + "\n";
    }

    @Override
    public boolean usesLocalLookup() {
        return false;
    }

    @Override
    public String getTableName() {
        return "worksites";
    }

    @Override
    public WorkSite findRecord(Context context, Map<String, Object> objectMap) {
        return null;
    }

    @Override
    public String qualifyKey(String key) {
        // A null prefix gives "Hankenum", and any other prefix is joined directly in front of it.
        if (key == null)
            return "Hankenum";
        else
            return key + "Hankenum";
    }

    @Override
    String formatRawValue(Context context, String key, Object value, Map<String, Object> objectMap) {
        // Vastuu gets null instead of formatted text even though it has a label. Every other key
        // is formatted by the base class.
        if (key.equals("Vastuu"))
            return null;
        else
            return super.formatRawValue(context, key, value, objectMap);
    }
}
