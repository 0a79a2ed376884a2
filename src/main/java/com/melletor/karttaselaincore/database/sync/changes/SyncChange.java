/*
 * Holds one detected difference in a synced row and turns it into HTML notification text and a
 * timestamp. ChangeDetector fills rowId, the key values and, for changed rows, old/new pairs per
 * labelled column. The BaseChange formatter it was created with supplies the header, labels, value
 * formatting and record lookup.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;

import java.util.HashMap;
import java.util.Map;

public class SyncChange {
    public enum ChangeKind {
        Changed,
        Added,
        Deleted,
    }

    public String rowId;

    public ChangeKind kind;
    /**
     * Key column values of the row, read from the old row for deletions and from the new row
     * otherwise; passed to the formatter for headers, lookups and derived values.
     */
    Map<String, Object> values = new HashMap<String, Object>();
    /**
     * Labelled column to its (old, new) raw values; filled only for Changed.
     */
    Map<String, Pair<Object, Object>> changedValues = new HashMap<String, Pair<Object, Object>>();

    private BaseChange formatter;
    private static final String TAG = "b";

    public SyncChange(ChangeKind kind, BaseChange formatter) {
        this.formatter = formatter;
        this.kind = kind;
    }

    /**
     * Returns null when the header is null or when a Changed row has no column that survives the
     * filters, so text is produced only when there is something to show.
     */
    public String toHtml(Context context) {
        StringBuilder html = new StringBuilder("<b>");
        String header = formatter.buildHeader(AppSettings.getMachineType(context), context, values);

        if (header == null) {
            return null;
        }

        boolean hasChanged = false;

        switch (kind) {
            case Deleted:
                html.append("<font color=\"#d71f02\">POISTETTU </font></b>");
                html.append(header);
                html.append("</b>");
                hasChanged = true;
                break;
            case Added:
                html.append("<font color=\"#5c9834\">UUSI </font></b>");
                html.append(header);
                html.append("</b>");

                if (formatter.buildExtraInfo(context, values) != null) {
                    html.append("<br><i>");
                    html.append(formatter.buildExtraInfo(context, values));
                    html.append("</i>");
                }

                hasChanged = true;
                break;
            case Changed:
                html.append(header);
                html.append("</b>");

                for (String name : changedValues.keySet()) {
                    // This local shadows the values field, which is why the key map is referred to
                    // as this.values below.
                    Pair<Object, Object> values = changedValues.get(name);

                    if (values == null) {
                        continue;
                    }

                    String oldValue = formatter.toDisplayString(name, values.first, this.values);
                    String newValue = formatter.toDisplayString(name, values.second, this.values);

                    if (TextUtils.isEmpty(oldValue)) {
                        oldValue = null;
                    }

                    if (TextUtils.isEmpty(newValue)) {
                        newValue = null;
                    }

                    // Empty strings count as null, so a value that is cleared or unchanged once
                    // turned into text is skipped; for example 5 to "5" is skipped, and so is 5 to
                    // null.
                    if (newValue == null || newValue.equals(oldValue)) {
                        continue;
                    }

                    html.append("<br>&#8226; ");
                    String label = formatter.getLabel(context, name);
                    String oldFormatted = formatter.formatValue(context, name, oldValue, this.values);
                    String newFormatted = formatter.formatValue(context, name, newValue, this.values);
                    html.append(label);

                    // Both are null when formatRawValue returns null for the column, as
                    // LohkoChange does for VaNum, and then only the label is shown. Without a
                    // previous value the line takes the set form and shows only the new value.
                    if (newFormatted == null && oldFormatted == null) {
                        html.append(" on muuttunut.");
                    } else {
                        if (oldFormatted != null && !oldFormatted.isEmpty()) {
                            html.append(" muuttunut: <i>");
                            html.append(oldFormatted);
                            html.append(" --> ");
                        } else {
                            html.append(" asetettu: <i>");
                        }

                        html.append(newFormatted);
                        html.append("</i>");
                    }

                    hasChanged = true;
                }

                break;

            default:
                Log.e(TAG, "Unknown change type.");
        }

        return hasChanged ? html.toString() : null;
    }

    public String getTableName() {
        return formatter.getTableName();
    }

    /**
     * Deleted rows always take the version of the record found from the key values. Added and
     * changed rows do too when the formatter uses local lookup; otherwise SyncDatabase is asked
     * for the row's timestamp by table and id.
     */
    public long getTimestamp(Context context) {
        switch(kind) {
            case Deleted:
                return getRecordTimestamp(context);
            case Added:
            case Changed:
                if (formatter.usesLocalLookup()) {
                    return getRecordTimestamp(context);
                }

                return SyncDatabase.getInstance(context).getTimestamp(getTableName(), rowId);
        }

        return 0;
    }

    /**
     * Yields 0 when the formatter finds no record.
     */
    private long getRecordTimestamp(Context context) {
        WorkSite worksite = formatter.findRecord(context, values);

        if (worksite != null) {
            return worksite.version;
        }

        return 0;
    }
}
