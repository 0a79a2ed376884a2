/*
 * Holds one notification row: a unique id, the table and row it refers to, a millisecond time and
 * an HTML message. The public constructor rebuilds a row read back from NotificationDatabase,
 * while create builds a fresh one from a SyncChange, ready to be stored with insertNotification.
 */
package com.melletor.karttaselaincore.database.sync.changes.change_notifications;

import android.content.Context;

import com.melletor.karttaselaincore.database.sync.changes.SyncChange;

import java.util.UUID;

public class ChangeNotification {
    private String tableName;
    private String id;
    private long time;
    private String message;
    private String itemId;

    public ChangeNotification(String id, String tableName, String itemId, long time, String message) {
        this.tableName = tableName;
        this.id = id;
        this.time = time;
        this.message = message;
        this.itemId = itemId;
    }

    /**
     * Sets only the table name; create assigns the remaining fields directly afterwards.
     */
    private ChangeNotification(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public long getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return tableName + " " + id + " " + time;
    }

    /**
     * Returns null when the change renders no HTML, so callers must skip those changes. Each call
     * draws a new random UUID, so creating twice from the same change gives two distinct rows
     * rather than one replaced row.
     */
    public static ChangeNotification create(Context context, SyncChange change){
        String message = change.toHtml(context);
        if( message == null) {
            return null;
        }

        ChangeNotification cn = new ChangeNotification(change.getTableName());
        cn.time = change.getTimestamp(context);
        cn.id = UUID.randomUUID().toString();
        cn.itemId = change.rowId;
        cn.message = message;
        return cn;
    }
}
