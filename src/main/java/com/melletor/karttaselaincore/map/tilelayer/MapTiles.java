package com.melletor.karttaselaincore.map.tilelayer;

import android.graphics.Rect;

import com.mapbox.mapboxsdk.tileprovider.MapTile;

/**
 * Tile math the map needs beside Mapbox's MapTile: quad keys, the part of a parent tile that a
 * tile covers, and the map key a tile was drawn for.
 */
public final class MapTiles {

    /**
     * Side of a tile image in pixels, set with the map's tile size.
     */
    private static int tileSize = 256;

    private MapTiles() {
    }

    public static void setTileSize(int tileSize) {
        MapTiles.tileSize = tileSize;
    }

    /**
     * One digit per level from the highest bit of x or y down: bit of x plus twice the bit of y.
     * For example x = 3, y = 1 gives "32". The zoom level is kept beside the key.
     */
    public static String getTileQuadKey(int x, int y) {
        StringBuilder quadKey = new StringBuilder();
        for (int i = 31 - Integer.numberOfLeadingZeros(x | y); i >= 0; i--) {
            int mask = 1 << i;
            int digit = 0;
            if ((x & mask) != 0) {
                digit += 1;
            }
            if ((y & mask) != 0) {
                digit += 2;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    /**
     * The quad key of the tile that covers the given tile the given number of levels up.
     */
    public static String getParentTileQuadKey(MapTile tile, int levels) {
        return getTileQuadKey(tile.getX() >> levels, tile.getY() >> levels);
    }

    /**
     * The pixels of the parent tile image, the given number of levels up, that the tile covers.
     */
    public static Rect getTileRectWithinParentTile(MapTile tile, int levels) {
        int size = tileSize >> levels;
        int mask = (1 << levels) - 1;
        int left = (tile.getX() & mask) * size;
        int top = (tile.getY() & mask) * size;
        return new Rect(left, top, left + size, top + size);
    }

    /**
     * The key of the map the tile was drawn for: Mapbox keys a tile "mapKey/z/x/y".
     */
    public static String getMapCacheKey(MapTile tile) {
        String cacheKey = tile.getCacheKey();
        return cacheKey.substring(0, cacheKey.length() - tile.getPath().length() - 1);
    }
}
