// Stands in for CanvasUtils of the patched Mapbox 0.7.x fork the app was written against (no published
// artifact has it; mapbox-android-sdk 0.7.4 lacks it).
package com.mapbox.mapboxsdk.util;

import android.graphics.Canvas;

public final class CanvasUtils {

    private CanvasUtils() {
    }

    /**
     * Restores the canvas's last save, if it has one to restore.
     */
    public static void SafeRestoreCanvas(Canvas canvas) {
        if (canvas.getSaveCount() > 1) {
            canvas.restore();
        }
    }
}
