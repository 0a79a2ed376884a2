package com.melletor.karttaselaincore.map.overlays;

/**
 * What the overlays keep between rebuilds, reset so they are built anew, e.g. for a new map view
 * or after a sync.
 */
public final class OverlayCache {

    private OverlayCache() {
    }

    public static void reset() {
        // the work site overlays are otherwise kept while the same work site stays active
        OverlayRenderer.resetSelection();
    }
}
