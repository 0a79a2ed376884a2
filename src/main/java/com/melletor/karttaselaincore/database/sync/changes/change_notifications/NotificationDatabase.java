/*
 * Stores change and error notifications in a single SQLite table, reached through one process-wide
 * instance built on the application context. Rows are written by insertNotification or
 * insertErrorNotification, read back newest first by queryNotifications, flagged by markSeen and
 * wiped by clearAll. Neither insert sets the seen column, so each new row counts as unseen until
 * markSeen writes 1 for it.
 */
package com.melletor.karttaselaincore.database.sync.changes.change_notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class NotificationDatabase extends SQLiteOpenHelper {

    private static final String TAG = "b";

    private static NotificationDatabase instance;

    private NotificationDatabase(Context context) {
        super(context, "ChangeNotifications.db", null, 1);
    }

    public static synchronized NotificationDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the shared instance from holding on to whichever
            // Activity first asked for it.
            instance = new NotificationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notifications(" +
                "id TEXT PRIMARY KEY," +
                "changed_item_id TEXT, " +
                "changed_table_name TEXT, " +
                "change_time TEXT, " +
                "message TEXT," +
                "seen INTEGER" +
                ")");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public List<ChangeNotification> queryNotifications(boolean onlyUnseen) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id,changed_table_name,changed_item_id,change_time,message FROM notifications");
        if(onlyUnseen) {
            // IS NOT 1 also matches NULL, so freshly inserted rows and rows marked 0 both count as
            // unseen; only rows set to 1 are left out.
            sql.append(" WHERE seen IS NOT 1");
        }
        sql.append(" ORDER BY change_time DESC");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), null);
        List<ChangeNotification> notifications = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Cursor indexes follow the SELECT order: 0 id, 1 table name, 2 item id, 3 time, 4
                // message, which matches the constructor's parameter order.
                notifications.add(new ChangeNotification(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getLong(3),
                        cursor.getString(4)
                ));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return notifications;
    }

    public void insertNotification(ChangeNotification notification) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues objectValues = new ContentValues();
            objectValues.put("id", notification.getId());
            objectValues.put("changed_item_id", notification.getItemId());
            objectValues.put("change_time", notification.getTime());
            objectValues.put("message", notification.getMessage());
            objectValues.put("changed_table_name", notification.getTableName());
            // CONFLICT_REPLACE overwrites any row with the same id instead of failing. Exceptions
            // are logged and swallowed, so the caller never learns that an insert failed.
            db.insertWithOnConflict("notifications", null, objectValues, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(TAG, "Added change notification: " + notification);
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add or update change notification.");
            e.printStackTrace();
        }
    }

    public void insertErrorNotification(String message) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues objectValues = new ContentValues();
            // Error rows leave the table name and item id NULL and are stamped with the current
            // time in milliseconds.
            objectValues.put("id", UUID.randomUUID().toString());
            objectValues.put("change_time", new Date().getTime());
            objectValues.put("message", message);
            db.insertWithOnConflict("notifications", null, objectValues, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(TAG, "Added error notification: " + message);
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add or update error notification.");
            e.printStackTrace();
        }
    }

    public void markSeen(ChangeNotification notification, boolean seen) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE notifications SET ");
        // The flag is written inline as 1 or 0, while the id is bound as a parameter; IS also
        // matches when that id is NULL.
        sql.append("seen = " + (seen ? 1 : 0) + " WHERE ");
        sql.append("id IS ?");
        db.execSQL(sql.toString(), new Object[]{notification.getId()});
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append("notifications");
        // Removes seen and unseen rows alike.
        db.execSQL(sql.toString());
    }

    public static List<ChangeNotification> getAllNotifications(Context context) {
        // Passing false returns seen and unseen notifications together.
        return NotificationDatabase.getInstance(context).queryNotifications(false);
    }
}
