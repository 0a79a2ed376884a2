/*
 * Stand-in for Firebase's FirebaseInitProvider, the content provider the Firebase library merges
 * into the app's manifest so that it starts with the app's process. As the library does when it
 * has a new token, it makes the instance id token (FirebaseInstanceId) and delivers
 * com.google.firebase.INSTANCE_ID_EVENT to the app's service registered for that action, whose
 * onTokenRefresh reads the token. It holds no data.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        FirebaseInstanceId.getInstance().getToken();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(getContext().getPackageName());
        ResolveInfo service = getContext().getPackageManager().resolveService(event, 0);
        if (service != null) {
            event.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            getContext().startService(event);
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
