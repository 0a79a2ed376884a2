package com.melletor.karttaselaincore.map.tilelayer;

import android.content.Context;

import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBasic;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileModuleLayerBase;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.lang.reflect.Field;

/**
 * The map's tile provider, keyed by its tile source: every tile it draws carries that key (see
 * MapTiles.getMapCacheKey), whichever tile layers are added to it.
 */
public class SourceTileLayer extends MapTileLayerBasic {

    private final String tileSource;

    public SourceTileLayer(Context context, ITileLayer tileLayer, String tileSource, MapView mapView) {
        super(context, tileLayer, mapView);
        this.tileSource = tileSource;
    }

    @Override
    public String getCacheKey() {
        return tileSource;
    }

    /**
     * MapView's downloader counts every tile layer as a network source; one whose layer needs no
     * network (bundled and offline tiles) keeps loading while the map's data connection is off.
     */
    @Override
    public void addTileSource(ITileLayer source, int index) {
        super.addTileSource(source, index);
        if (source instanceof BaseTileLayer && !((BaseTileLayer) source).getUsesDataConnection()) {
            for (MapTileModuleLayerBase module : mTileProviderList) {
                if (module.getTileSource() == source) {
                    try {
                        Field field = MapTileDownloader.class.getDeclaredField("mUseDataConnection");
                        field.setAccessible(true);
                        field.set(module, false);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }
}
