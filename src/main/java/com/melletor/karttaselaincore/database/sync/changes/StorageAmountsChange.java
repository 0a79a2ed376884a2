/*
 * Describes how a change to a row of the storage_amounts table is shown. It sets the key fields,
 * the resource labels for each operation code, the yes/no fields and a value list for HTapa. The
 * header line and the two-decimal volume text are built from the row's map of column values, and
 * findRecord ties the row to a WorkSite through its PVT value.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.R;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StorageAmountsChange extends BaseChange {
    StorageAmountsChange(Context context) {
        super(context);
    }

    @Override
    protected void addBooleanFields(Set<String> booleanFields) {

    }

    @Override
    protected void addKeyFields(Set<String> keyFields) {
        keyFields.add("PVT");
        keyFields.add("TSop");
        keyFields.add("TKoodi");
        keyFields.add("HTapa");
        keyFields.add("Varasto");
    }

    @Override
    protected void addLabels(int operation, Map<String, Integer> labels) {
        // These five labels apply to every operation and the switch only adds to them, so an
        // operation code other than 1, 2, 55 or 66 keeps just these five.
        labels.put("TSop", R.string.storageamount_tsop);
        labels.put("TKoodi", R.string.storageamount_tkoodi);
        labels.put("Varasto", R.string.storageamount_varasto);
        labels.put("KorOk", R.string.storageamount_korOk);
        labels.put("LPiste", R.string.storageamount_lPiste);
        switch (operation) {
            case 1:
                labels.put("PtlM3", R.string.storageamount_ptlm3);
                labels.put("HTapa", R.string.storageamount_htapa);
                break;
            case 2:
                labels.put("KorM3", R.string.storageamount_korm3);
                labels.put("HTapa", R.string.storageamount_htapa);
                labels.put("VarastollaOk", R.string.storageamount_varastollaOk);
                break;
            // 55 and 66 fall through to share one set of labels.
            case 55:
            case 66:
                labels.put("VarastollaM3", R.string.storageamount_varastollaM3);
                labels.put("VarastollaOk", R.string.storageamount_varastollaOk);
                labels.put("KuljetusKielto", R.string.storageamount_kuljetuskielto);
                break;
        }
    }

    @Override
    protected void addValueListNames(Map<String, String> index) {
        index.put("HTapa", SyncDatabase.LeiTyColumn);

    }

    @Override
    protected void addYesNoFields(Set<String> yesNoFields) {
        yesNoFields.add("KorOk");
        yesNoFields.add("VarastollaOk");
        yesNoFields.add("AjettuOk");
    }

    @Override
    public String buildHeader(int operation, Context context, Map<String, Object> objectMap) {
        // Only HTapa goes through formatValue with the whole map, while the other parts are
        // concatenated raw, so a missing key shows up as the text null.
        String extraInfo = formatValue(context, "HTapa", objectMap.get("HTapa"), objectMap);
        return "Ptl " + objectMap.get("PVT") + " " + objectMap.get("TSop") + " " + objectMap.get("TKoodi") + " " + extraInfo +
                " " + objectMap.get("Varasto") + "\n";

    }

    @Override
    String formatRawValue(Context context, String key, Object value, Map<String, Object> objectMap) {
        if (key.equals("PtlM3") || key.equals("KorM3") || key.equals("VarastollaM3")) {
            // The value's text is parsed as a double and rounded to two places in the device
            // locale, so 3.456 becomes 3.46, or 3,46 where a comma is the decimal separator. A
            // null value or non-numeric text throws.
            return String.format(Locale.getDefault(), "%.2f", Double.parseDouble(value.toString()));
        } else {
            return super.formatRawValue(context, key, value, objectMap);
        }
    }

    @Override
    public String getTableName() {
        return "storage_amounts";
    }

    @Override
    public boolean usesLocalLookup() {
        return true;
    }

    @Override
    public WorkSite findRecord(Context context, Map<String, Object> objectMap) {
        Object pvt = objectMap.get("PVT");
        // Without PVT there is nothing to look up, so no record is returned.
        if (pvt == null)
            return null;
        SyncDatabase db = SyncDatabase.getInstance(context);
        return db.getLohko(pvt.toString());
    }

    @Override
    public String qualifyKey(String key) {
        // A null prefix gives the bare column name, and any other prefix is joined directly, so
        // "s." gives "s.PVT".
        if (key == null)
            return "PVT";
        else
            return key + "PVT";
    }
}
