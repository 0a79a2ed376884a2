/*
 * Finds what a sync changed in the lohkos being worked on and stores notifications for the
 * differences. snapshotSyncTables copies the selected rows of each synced table into a matching
 * "_copy" table. Later, notifyChanges narrows the notified codes to the device's own open work,
 * then for each BaseChange subclass compares the copy (old) with the live table (new) by row id to
 * find changed, deleted and added rows. The snapshot therefore has to be taken before new data is
 * written, or old and new would be identical.
 */
package com.melletor.karttaselaincore.database.sync.changes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.database.SqlStatementBuilder;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.ChangeNotification;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

public class ChangeDetector {
    private static final String TAG = "d";

    /**
     * Each entry of pvts is expected to hold a worksite code before its first '/', which selects
     * rows of the tables keyed by Hankenum; the other tables are filtered by the full codes. Every
     * call replaces the previous snapshot of each table.
     */
    public static void snapshotSyncTables(Context context, List<String> pvts) {
        Database database = SyncDatabase.getInstance(context).getDatabase();
        List<String> worksiteCodes = extractWorksiteIds(pvts);
        copyTableRows(database, "worksites",
                "Hankenum IN ('" + TextUtils.join("','", escapeQuotes(worksiteCodes)) + "')");
        copyTableRows(database, "lohkos",
                "PVT IN ('" + TextUtils.join("','", escapeQuotes(pvts)) + "')");
        copyTableRows(database, "storage_amounts",
                "PVT IN ('" + TextUtils.join("','", escapeQuotes(pvts)) + "')");
        copyTableRows(database, "lohko_resources",
                "PVT IN ('" + TextUtils.join("','", escapeQuotes(pvts)) + "')");
        copyTableRows(database, "storages",
                "PVT IN ('" + TextUtils.join("','", escapeQuotes(pvts)) + "')");
        copyTableRows(database, "stands",
                "Hankenum IN ('" + TextUtils.join("','", escapeQuotes(worksiteCodes)) + "')");
        copyTableRows(database, "lohko_stands",
                "Hankenum IN ('" + TextUtils.join("','", escapeQuotes(worksiteCodes)) + "')");
        copyTableRows(database, "worksite_geometries",
                "pvt IN ('" + TextUtils.join("','", escapeQuotes(pvts)) + "')");
    }

    /**
     * Nothing is stored for a null or empty list. Changes for which ChangeNotification.create
     * returns null are dropped, and each other change is inserted as its own notification.
     */
    public static void notifyChanges(Context context, List<String> lohkoCodes) {
        NotificationDatabase notificationDb = NotificationDatabase.getInstance(context);

        if (lohkoCodes == null || lohkoCodes.isEmpty()) {
            return;
        }

        List<SyncChange> changes = findChanges(lohkoCodes, context);

        if (!changes.isEmpty()) {
            for (SyncChange change : changes) {
                ChangeNotification notification = ChangeNotification.create(context, change);

                if (notification != null) {
                    notificationDb.insertNotification(notification);
                }
            }
        }
    }

    /**
     * Only codes that pass findLocalIds are compared. The lohko, storage, storage amount and
     * geometry formatters get the full codes, while worksite and stand formatters get the worksite
     * part. Stands are compared only for machine types 1 and 2, the same types for which
     * StandChange defines labels.
     */
    private static List<SyncChange> findChanges(List<String> pvt, Context context) {
        List<SyncChange> changes = new ArrayList<SyncChange>();
        List<String> directLocalIds = findLocalIds(pvt, context);

        if (!directLocalIds.isEmpty()) {
            List<String> worksiteIds = extractWorksiteIds(directLocalIds);

            changes.addAll(findChangedRows(context, new LohkoChange(context),
                    directLocalIds));
            changes.addAll(findChangedRows(context, new WorksiteChange(context),
                    worksiteIds));
            changes.addAll(findChangedRows(context, new StorageChange(context),
                    directLocalIds));
            changes.addAll(findChangedRows(context, new StorageAmountsChange(context),
                    directLocalIds));
            changes.addAll(findChangedRows(context, new WorksiteGeometryChange(context),
                    directLocalIds));

            if (AppSettings.getMachineType(context) == 1 ||
                    AppSettings.getMachineType(context) == 2) {
                changes.addAll(findChangedRows(context, new StandChange(context),
                        worksiteIds));
            }
        }

        return changes;
    }

    /**
     * Keeps a notified code only when the resource id stored in settings has an active, unfinished
     * entry for it whose status is not "50", and its lohko is neither closed nor open. Each code
     * appears once, in the order the resources are returned.
     */
    private static List<String> findLocalIds(List<String> notifiedIds, Context context) {
        List<String> result = new ArrayList<String>();
        int resourceId = AppSettings.getResourceId(context);
        List<LohkoResource> allResources =
                SyncDatabase.getInstance(context).getLohkoResources(resourceId, null);

        for (LohkoResource resource : allResources) {
            if (resource.active && !resource.done &&
                    !String.valueOf(50).equals(resource.status)) {
                WorkSite worksite = SyncDatabase.getInstance(context)
                        .getLohko(resource.worksiteCode);

                if (!worksite.closed && !worksite.open &&
                        !result.contains(worksite.worksiteCode) &&
                        notifiedIds.contains(worksite.worksiteCode)) {
                    result.add(worksite.worksiteCode);
                }
            }
        }

        return result;
    }

    /**
     * Builds one query that joins the snapshot (old) and the live table (new) on id, keeping rows
     * where any labelled column differs and the key column of either side is in the given codes.
     * IS NOT treats NULL as a comparable value, so a column going from NULL to a value counts as
     * changed. Deleted and added rows are appended afterwards, so the result lists changed,
     * deleted and added rows in that order.
     */
    private static List<SyncChange> findChangedRows(Context context,
            BaseChange formatter, List<String> pvt) {
        Database database = SyncDatabase.getInstance(context).getDatabase();
        StringBuilder sql = new StringBuilder();

        sql
                .append("SELECT old.id");

        // The key and label sets are iterated again when reading the result, and a set that has
        // not been modified iterates in the same order, which keeps the column positions aligned.
        for (String fieldName : formatter.getKeyFields()) {
            sql.append(", new.").append(fieldName);
        }

        for (String fieldName : formatter.getLabelNames()) {
            sql.append(", old.").append(fieldName);
            sql.append(", new.").append(fieldName);
        }

        sql
                .append(" FROM ")
                .append(formatter.getTableName())
                .append("_copy")
                .append(" old")
                .append(" JOIN ")
                .append(formatter.getTableName())
                .append(" new ON old.id = new.id")
                .append(" WHERE (");

        boolean firstField = true;

        for (String fieldName : formatter.getLabelNames()) {
            if (firstField) {
                firstField = false;
            } else {
                sql.append(" OR ");
            }

            sql.append("old.").append(fieldName).append(" IS NOT new.").append(fieldName);
        }

        // Matching on either side lets a row whose key moved into or out of the codes still be
        // compared.
        sql
                .append(")")
                .append(" AND (")
                .append(formatter.qualifyKey("old."))
                .append(" IN ('")
                .append(TextUtils.join("','", escapeQuotes(pvt)))
                .append("')")
                .append(" OR ")
                .append(formatter.qualifyKey("new."))
                .append(" IN ('")
                .append(TextUtils.join("','", escapeQuotes(pvt)))
                .append("')")
                .append(")");

        List<SyncChange> changes = new ArrayList<SyncChange>();

        try {
            Stmt statement = database.prepare(sql.toString());

            // Columns are laid out as id, then one per key field, then an old/new pair per label;
            // a query failure is logged and keeps only the rows read before it.
            while (statement.step()) {
                SyncChange change = new SyncChange(SyncChange.ChangeKind.Changed, formatter);

                change.rowId = statement.column_string(0);
                int columnIndex = 1;

                for (String fieldName : formatter.getKeyFields()) {
                    change.values.put(fieldName, statement.column(columnIndex));
                    columnIndex++;
                }

                for (String fieldName : formatter.getLabelNames()) {
                    // Arguments are evaluated left to right, so the old value is read at
                    // columnIndex and the new one at the incremented index, and the following
                    // increment moves past the pair. With the single key field PVT, the first
                    // label reads columns 2 and 3 and the next label starts at 4.
                    change.changedValues.put(fieldName,
                            new Pair<Object, Object>(
                                    statement.column(columnIndex),
                                    statement.column(++columnIndex)));
                    columnIndex++;
                }

                changes.add(change);
            }

            statement.close();
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, "Failed get changed IDs, error: " + ex.toString());
        }

        changes.addAll(findDeletedRows(context, formatter, pvt));
        changes.addAll(findAddedRows(context, formatter, pvt));

        return changes;
    }

    /**
     * Snapshot rows for the given codes whose id no longer appears among the live table's rows for
     * those codes. Key values come from the old row because there is no new row, and
     * qualifyKey(null) gives the unprefixed column for the subquery.
     */
    private static List<SyncChange> findDeletedRows(Context context,
            BaseChange formatter, List<String> pvt) {
        Database database = SyncDatabase.getInstance(context).getDatabase();
        StringBuilder sql = new StringBuilder();

        sql
                .append("SELECT old.id");

        for (String fieldName : formatter.getKeyFields()) {
            sql.append(", old.").append(fieldName);
        }

        sql
                .append(" FROM ")
                .append(formatter.getTableName())
                .append("_copy")
                .append(" old")
                .append(" WHERE ")
                .append(formatter.qualifyKey("old."))
                .append(" IN ('")
                .append(TextUtils.join("','", escapeQuotes(pvt)))
                .append("')")
                .append(" AND old.id NOT IN (SELECT id FROM ")
                .append(formatter.getTableName())
                .append(" WHERE ")
                .append(formatter.qualifyKey(null))
                .append(" IN ('")
                .append(TextUtils.join("','", escapeQuotes(pvt)))
                .append("'))");

        List<SyncChange> changes = new ArrayList<SyncChange>();

        try {
            Stmt statement = database.prepare(sql.toString());

            while (statement.step()) {
                SyncChange change = new SyncChange(SyncChange.ChangeKind.Deleted, formatter);
                change.rowId = statement.column_string(0);
                int columnIndex = 1;

                for (String fieldName : formatter.getKeyFields()) {
                    change.values.put(fieldName, statement.column(columnIndex));
                    columnIndex++;
                }

                changes.add(change);
            }

            statement.close();
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, "Failed get deleted IDs, error: " + ex.toString());
        }

        return changes;
    }

    /**
     * Mirrors findDeletedRows: live rows for the codes whose id is not among the snapshot's rows
     * for the same codes, with key values read from the new row.
     */
    private static List<SyncChange> findAddedRows(Context context,
            BaseChange formatter, List<String> pvt) {
        Database database = SyncDatabase.getInstance(context).getDatabase();
        StringBuilder sql = new StringBuilder();

        sql
                .append("SELECT new.id");

        for (String fieldName : formatter.getKeyFields()) {
            sql.append(", new.").append(fieldName);
        }

        sql
                .append(" FROM ")
                .append(formatter.getTableName())
                .append(" new")
                .append(" WHERE ")
                .append(formatter.qualifyKey("new."))
                .append(" IN ('")
                .append(TextUtils.join("','", escapeQuotes(pvt)))
                .append("')")
                .append(" AND new.id NOT IN (SELECT id FROM ")
                .append(formatter.getTableName())
                .append("_copy")
                .append(" WHERE ")
                .append(formatter.qualifyKey(null))
                .append(" IN ('")
                .append(TextUtils.join("','", escapeQuotes(pvt)))
                .append("'))");

        List<SyncChange> changes = new ArrayList<SyncChange>();

        try {
            Stmt statement = database.prepare(sql.toString());

            while (statement.step()) {
                SyncChange change = new SyncChange(SyncChange.ChangeKind.Added, formatter);
                change.rowId = statement.column_string(0);
                int columnIndex = 1;

                for (String fieldName : formatter.getKeyFields()) {
                    change.values.put(fieldName, statement.column(columnIndex));
                    columnIndex++;
                }

                changes.add(change);
            }

            statement.close();
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, "Failed get new IDs, error: " + ex.toString());
        }

        return changes;
    }

    /**
     * Takes the text before the first '/', so "123/4" and "123/5" both yield "123", which is kept
     * once; order follows first occurrence.
     */
    private static List<String> extractWorksiteIds(List<String> pvt) {
        List<String> worksiteIds = new ArrayList<String>();

        for (String pvtValue : pvt) {
            String worksiteId = pvtValue.substring(0, pvtValue.indexOf('/'));

            if (!worksiteIds.contains(worksiteId)) {
                worksiteIds.add(worksiteId);
            }
        }

        return worksiteIds;
    }

    // Doubles single quotes so the values can be placed inside SQL string literals.
    private static List<String> escapeQuotes(List<String> values) {
        List<String> escaped = new ArrayList<String>();

        for (String value : values) {
            escaped.add(value != null ? value.replace("'", "''") : null);
        }

        return escaped;
    }

    /**
     * Creates an empty copy with the source's columns on first use (WHERE 0 selects no rows),
     * clears it, then fills it with the rows matching condition; a null condition copies nothing.
     */
    private static void copyTableRows(Database database,
            String tableName, String condition) {
        SqlStatementBuilder builder;

        builder = new SqlStatementBuilder(database);
        builder.append("CREATE TABLE IF NOT EXISTS " + tableName + "_copy AS " +
                "SELECT * FROM " + tableName + " WHERE 0");
        builder.execute();

        builder = new SqlStatementBuilder(database);
        builder.append("DELETE FROM " + tableName + "_copy");
        builder.execute();

        builder = new SqlStatementBuilder(database);
        builder.append("INSERT INTO " + tableName + "_copy " +
                "SELECT * FROM " + tableName + " WHERE " +
                (condition != null ? condition : "0"));
        builder.execute();
    }
}
