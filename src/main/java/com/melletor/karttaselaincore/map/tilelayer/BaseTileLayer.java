package com.melletor.karttaselaincore.map.tilelayer;

import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;

/**
 * A tile layer whose tile size its subclass sets, and which tells whether it needs the network.
 */
public class BaseTileLayer extends TileLayer {

    protected int mTileSizePixels;

    public BaseTileLayer(String pId, String url) {
        super(pId, url);
    }

    @Override
    public int getTileSizePixels() {
        return mTileSizePixels;
    }

    public boolean getUsesDataConnection() {
        return true;
    }
}
