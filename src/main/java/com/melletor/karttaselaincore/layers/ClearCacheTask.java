/*
 * Background task that deletes the map tile cache on disk. It removes either the whole tiles_cache
 * directory or a single subdirectory inside it.
 */
package com.melletor.karttaselaincore.layers;

import android.content.Context;

import com.melletor.karttaselaincore.utils.BackgroundTask;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.mapbox.mapboxsdk.tileprovider.MapTileCache;

import java.io.File;

public class ClearCacheTask extends BackgroundTask {

    private Context context;
    private String subdirectory;

    public ClearCacheTask(Context context, String subdirectory) {
        this.context = context;
        this.subdirectory = subdirectory;
    }

    @Override
    public void execute() {
        File directory = MapTileCache.getDiskCacheDir(context, "tiles_cache");
        // A null subdirectory clears the whole cache. For example, subdirectory "a" removes only
        // tiles_cache/a and leaves the other folders.
        if (subdirectory != null) {
            StorageFolders.deleteRecursively(new File(directory, subdirectory));
        } else {
            StorageFolders.deleteRecursively(directory);
        }
    }
}
