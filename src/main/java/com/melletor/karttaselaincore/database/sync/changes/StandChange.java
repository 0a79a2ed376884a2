/*
 * Describes stand rows for change notifications; ChangeDetector compares them only for machine
 * types 1 and 2, the only types that get labels here. Rows are matched by Hankenum, coded columns
 * are shown through value lists or a MultiCode lookup, and Poistuma is printed with one decimal
 * plus a total when Pala is known.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StandChange extends BaseChange {
    @Override
    protected void addLabels(int machineType, Map<String, Integer> labels) {
        if (machineType == 1 ||
                machineType == 2) {
            labels.put("Huomautus", R.string.stand_huomautus);
            labels.put("WorkInfo", R.string.stand_workinfo);
            labels.put("ErTElin", R.string.stand_ertelin);
            labels.put("MuuLKohde", R.string.stand_muulkohde);
            labels.put("Paapuu", R.string.stand_paapuu);
            labels.put("Kehlk", R.string.stand_kehlk);
            labels.put("Htapa", R.string.stand_htapa);
            labels.put("HOhjaus", R.string.stand_hohjaus);
            labels.put("Poistuma", R.string.stand_poistuma);
        }
    }

    @Override
    protected void addValueListNames(Map<String, String> valueListNames) {
        // Each column names the SyncDatabase value list whose entry text replaces the stored code.
        valueListNames.put("ErTElin", SyncDatabase.ApprovalColumn);
        valueListNames.put("Paapuu", SyncDatabase.TreeColumn);
        valueListNames.put("Kehlk", SyncDatabase.DamageColumn);
        valueListNames.put("Htapa", SyncDatabase.HarvestColumn);
        valueListNames.put("HOhjaus", SyncDatabase.ErrorColumn);
    }

    @Override
    protected void addBooleanFields(Set<String> booleanFields) {
        booleanFields.add("MuuLKohde");
    }

    @Override
    protected void addYesNoFields(Set<String> yesNoFields) {
        // None.
    }

    @Override
    protected void addKeyFields(Set<String> keyFields) {
        // Key values are copied into SyncChange.values, so Pala is available to formatRawValue,
        // and Hankenum and Kuvio are available to the header.
        keyFields.add("Hankenum");
        keyFields.add("Lohko");
        keyFields.add("Kuvio");
        keyFields.add("Pala");
    }

    @Override
    public String buildHeader(int machineType, Context context, Map<String, Object> values) {
        return "Kuvio " + values.get("Kuvio") + " (" + values.get("Hankenum") + ")\n";
    }

    @Override
    public String getTableName() {
        return "stands";
    }

    /**
     * Uses the first lohko returned for the stand's Hankenum; null when the key is missing or the
     * list is null or empty.
     */
    @Override
    public WorkSite findRecord(Context context, Map<String, Object> values) {
        Object hankenum = values.get("Hankenum");
        List<WorkSite> worksites =
                SyncDatabase.getInstance(context).getLohkosForHankeTun((String)hankenum);
        return hankenum != null && worksites != null && !worksites.isEmpty() ?
                worksites.get(0) : null;
    }

    @Override
    public boolean usesLocalLookup() {
        return true;
    }

    @Override
    public String qualifyKey(String prefix) {
        return prefix != null ? prefix + "Hankenum" : "Hankenum";
    }

    /**
     * Poistuma is formatted in the default locale with one decimal, and when Pala is present the
     * total is Pala times Poistuma. For example, Poistuma "2.34" with Pala 3 gives "2.3" followed
     * by the stand_kokonaispoistuma text filled with "7.0" (7.02 rounded).
     */
    @Override
    String formatRawValue(Context context, String name, Object value, Map<String, Object> values) {
        if (name.equals("Poistuma")) {
            String formattedHa = String.format(Locale.getDefault(), "%.1f",
                    Double.parseDouble(value.toString()));
            Object fieldValue = values.get("Pala");

            if (fieldValue != null) {
                double totalHa = Double.valueOf(fieldValue.toString()) *
                        Double.valueOf(value.toString());
                String formattedTotal = String.format(Locale.getDefault(), "%.1f", totalHa);

                return formattedHa + " ( " +
                        String.format(context.getString(R.string.stand_kokonaispoistuma),
                                formattedTotal) + ")";
            } else {
                return formattedHa;
            }
        } else {
            return super.formatRawValue(context, name, value, values);
        }
    }

    StandChange(Context context) {
        super(context);
    }
}
