/*
 * Holds download settings in public fields (zoom range, tile size, region id and name) and wraps
 * them in a Callable for one offline map download. create hands the factory itself, along with the
 * map id, region, Wi-Fi permission, size limit and listener, to OfflineDownloadRunnable.
 */
package com.melletor.karttaselaincore.database.offlinemaps;

import android.content.Context;

import java.util.concurrent.Callable;

import com.melletor.karttaselaincore.offline.OfflineDownloadRunnable;

/**
 * OfflineMapDownloadFactory
 */
public class OfflineMapDownloadFactory {

    private static final String TAG = "f";

    public int maxZoom;
    public int minZoom;
    public int tileSize;
    public String regionId;
    public String regionName;

    /**
     * Each call builds a separate OfflineDownloadRunnable and returns it through the
     * Callable<Void> interface.
     */
    public Callable<Void> create(Context context, String offlineMapId, String region,
                          boolean allowDownloadWithoutWiFi, int maxSize, OfflineDownloadRunnable.DownloadListener downloadListener) {
        Callable<Void> callable = new OfflineDownloadRunnable(context, this, offlineMapId, region,
                allowDownloadWithoutWiFi, maxSize, downloadListener);
        return callable;

    }
}
