package com.melletor.karttaselaincore.map.tilelayer;

import android.content.Context;

import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBasic;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.views.MapView;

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
}
