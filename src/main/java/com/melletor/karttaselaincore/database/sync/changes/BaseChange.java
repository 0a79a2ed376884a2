/*
 * Describes how one synced table's columns are labelled and turned into display text for change
 * notifications. A subclass fills the lookup maps and sets through the add hooks, which the
 * constructor calls once. The shared methods then map a column name to a label resource and format
 * a raw value through yes/no text, a value list or a MultiCode lookup, and otherwise through
 * formatRawValue. The abstract methods give the table name, key column, header text and the record
 * used for timestamps.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.database.sync.MultiCode;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.database.sync.WorkSite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

abstract class BaseChange {
    private static final String TAG = "c";

    /**
     * Column name to string resource id; its key set also decides which columns ChangeDetector
     * compares, so only labelled columns are checked for changed values.
     */
    private Map<String, Integer> labelIds = new HashMap<String, Integer>();
    private Map<String, String> valueListNames = new HashMap<String, String>();
    private Set<String> booleanFields = new HashSet<String>();
    private Set<String> yesNoFields = new HashSet<String>();
    private Set<String> keyFields = new HashSet<String>();

    /**
     * The hooks run inside this superclass constructor, before any subclass field initialisers, so
     * overrides may only fill the passed collections and must not rely on subclass state. Labels
     * are chosen by the machine type stored in settings at construction time.
     */
    BaseChange(Context context) {
        addLabels(AppSettings.getMachineType(context), labelIds);
        addValueListNames(valueListNames);
        addBooleanFields(booleanFields);
        addYesNoFields(yesNoFields);
        addKeyFields(keyFields);
    }

    String getLabel(Context context, String name) {
        Integer resId = labelIds.get(name);

        return resId != null ? context.getString(resId) : "???";
    }

    /**
     * Checks are tried in a fixed order, and a name placed in several sets is handled by the first
     * that holds it: yes/no, then value list, then MultiCode. Any check that finds nothing or
     * fails to parse falls through to formatRawValue; for example a yes/no value of "2" matches
     * neither 0 nor 1 and comes back as "2".
     */
    String formatValue(Context context, String name, Object value, Map<String, Object> values) {
        if (value == null) {
            return null;
        } else if (yesNoFields.contains(name)) {
            try {
                int intVal = Integer.valueOf(value.toString());

                if (intVal == 0) {
                    return context.getString(R.string.no);
                } else if (intVal == 1) {
                    return context.getString(R.string.yes);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Could not get boolean from value " + value);
            }

        } else if (valueListNames.keySet().contains(name)) {
            String valueListName = valueListNames.get(name);

            if (valueListName != null) {
                LinkedHashMap<Double, ValueList> valueList =
                        SyncDatabase.getInstance(context).getValueList(valueListName);

                if (valueList != null) {
                    try {
                        // Value-list keys are Doubles, so a stored "3" is looked up as 3.0.
                        ValueList valueListItem = valueList.get(Double.valueOf(value.toString()));

                        if (valueListItem != null) {
                            return valueListItem.selite;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Could not get ValueList key for value " + value);
                    }
                }
            }
        } else if (booleanFields.contains(name)) {
            try {
                MultiCode val = SyncDatabase.getInstance(context).getMultiCodeByKoodi(Integer.valueOf(value.toString()));

                if (val != null) {
                    return val.selite;
                }
            } catch (NumberFormatException ex) {
                Log.e(TAG, "Could not get MultiCode key for value " + value);
            }
        }

        return formatRawValue(context, name, value, values);
    }

    /**
     * Fallback for values no lookup matched; subclasses override it per column, and when it
     * returns null for both old and new, SyncChange prints only that the column changed.
     */
    String formatRawValue(Context context, String name, Object value, Map<String, Object> values) {
        return value.toString();
    }

    Set<String> getLabelNames() {
        return labelIds.keySet();
    }

    Set<String> getKeyFields() {
        return keyFields;
    }

    /**
     * SyncChange uses this to compare old and new values before formatting them; null stays null
     * and anything else becomes its toString text.
     */
    String toDisplayString(String name, Object value, Map<String, Object> values) {
        String result = null;

        if (value != null) {
            result = value.toString();
        }

        return result;
    }

    public String buildExtraInfo(Context context, Map<String, Object> values) {
        return null;
    }


    public abstract String buildHeader(int machineType, Context context, Map<String, Object> values);
    public abstract WorkSite findRecord(Context context, Map<String, Object> values);
    public abstract String getTableName();
    public abstract boolean usesLocalLookup();
    public abstract String qualifyKey(String prefix);
    protected abstract void addLabels(int machineType, Map<String, Integer> labels);
    protected abstract void addValueListNames(Map<String, String> valueListNames);
    protected abstract void addBooleanFields(Set<String> booleanFields);
    protected abstract void addYesNoFields(Set<String> yesNoFields);
    protected abstract void addKeyFields(Set<String> keyFields);
}
