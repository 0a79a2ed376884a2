/*
 * Reports whether the Wi-Fi network is connected; other network types such as mobile data are not
 * checked, so a device online only through cellular yields false.
 */
package com.melletor.karttaselaincore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** Checks whether a Wi-Fi connection is established. */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        return (isConnected == true);
    }
}
