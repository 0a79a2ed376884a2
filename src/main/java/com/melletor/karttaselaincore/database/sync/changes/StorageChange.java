/*
 * Describes how a change to a row of the storages table is shown. It sets the key fields, labels
 * that do not depend on the operation code, six fields resolved through SyncDatabase value-list
 * columns, and four yes/no fields. The header names the row by PVT and VKoodi, and findRecord ties
 * it to a WorkSite by its PVT value.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.R;

import java.util.Map;
import java.util.Set;

public class StorageChange extends BaseChange {
    StorageChange(Context context) {
        super(context);
    }

    @Override
    protected void addLabels(int operation, Map<String, Integer> labels) {
        // Every operation gets the same labels, because the operation argument is not read here.
        labels.put("VSeli", R.string.storage_vseli);
        labels.put("Kulkalu", R.string.storage_kulkalu);
        labels.put("Varlaatu", R.string.storage_varlaatu);
        labels.put("KuljKelp", R.string.storage_kuljkelp);
        labels.put("KaantoOk", R.string.storage_kaanto_ok);
        labels.put("TurningPlace", R.string.storage_turningplace);
        labels.put("AurausOk", R.string.storage_auraus_ok);
        labels.put("Varsuunta", R.string.storage_varsuunta);
        labels.put("VarastoitavatJakeet", R.string.storage_varastoitavat_jakeet);
        labels.put("VarastoPainorajoitus", R.string.storage_varasto_painorajoitus);
        labels.put("Painorajoitus", R.string.storage_painorajoitus);
        labels.put("KuljetusKielto", R.string.storage_kuljetuskielto);
        labels.put("VMemo", R.string.storage_vmemo);
    }

    @Override
    protected void addBooleanFields(Set<String> booleanFields) {

    }

    @Override
    protected void addKeyFields(Set<String> keyFields) {
        keyFields.add("PVT");
        keyFields.add("VKoodi");
        keyFields.add("VSeli");
    }

    @Override
    protected void addValueListNames(Map<String, String> index) {
        index.put("Kulkalu", SyncDatabase.TransportLoadColumn);
        index.put("Varlaatu", SyncDatabase.QualityColumn);
        index.put("KuljKelp", SyncDatabase.KulkeTranColumn);
        index.put("TurningPlace", SyncDatabase.TurnColumn);
        index.put("Varsuunta", SyncDatabase.DirectionColumn);
        index.put("VarastoitavatJakeet", SyncDatabase.ParticlesColumn);

    }

    @Override
    protected void addYesNoFields(Set<String> yesNoFields) {
        yesNoFields.add("KaantoOk");
        yesNoFields.add("AurausOk");
        yesNoFields.add("VarastoPainorajoitus");
        yesNoFields.add("KuljetusKielto");

    }

    @Override
    public String buildHeader(int operation, Context context, Map<String, Object> objectMap) {
        String line = "Varasto " + objectMap.get("PVT") + " " + objectMap.get("VKoodi");
        Object name = objectMap.get("VSeli");
        // The name is added in parentheses only when it is present and its text is non-empty, so
        // PVT 12, VKoodi 3 and VSeli A give "Varasto 12 3 (A)", while an empty VSeli gives
        // "Varasto 12 3".
        if(name != null && !TextUtils.isEmpty(name.toString())) {
            line = line + " (" + objectMap.get("VSeli") + ")";
        }
        line = line + "\n";
        return line;
    }

    @Override
    public String getTableName() {
        return "storages";
    }

    @Override
    public boolean usesLocalLookup() {
        return true;
    }

    @Override
    public WorkSite findRecord(Context context, Map<String, Object> objectMap) {
        // A row without PVT yields no WorkSite. Otherwise SyncDatabase.getLohko is asked with the
        // string form of PVT.
        Object pvt = objectMap.get("PVT");
        if (pvt == null)
            return null;
        SyncDatabase db = SyncDatabase.getInstance(context);
        return db.getLohko(pvt.toString());
    }

    @Override
    public String qualifyKey(String key) {
        // A null prefix gives the bare "PVT", and any other prefix is joined directly, so "s."
        // gives "s.PVT".
        if (key == null)
            return "PVT";
        else
            return key + "PVT";
    }
}
