/*
 * Steps the overzoom amount stored in preferences by one and sends a local
 * "broadcast_map_zoom_mode_changed" broadcast when a step happens; each method returns true only
 * in that case.
 */
package com.melletor.karttaselaincore.map.d;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.views.MapView;

public class ZoomModeHelper {

  public static boolean stepZoomModeDown(Context activity, MapView mapView) {
    float overzoomAmount= CorePreferences.getOverzoomAmount(activity);
    // The value is written on every call and clamped at zero, but only a positive prior amount
    // counts as a step: 1 becomes 0 and returns true, while 0 stays 0 and returns false.
    CorePreferences.setOverzoomAmount(activity, Math.max(0, overzoomAmount - 1));
    if (overzoomAmount > 0) {
      LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("broadcast_map_zoom_mode_changed"));
      return true;
    }
    return false;
  }

  public static boolean stepZoomModeUp(Context activity, MapView mapView) {
    // Overzoom can only rise at the map's maximum zoom level and only from zero or below, so 0
    // becomes 1 and a second call returns false.
    if (mapView.getZoomLevel() >= mapView.getMaxZoomLevel()) {
      float overzoomAmount= CorePreferences.getOverzoomAmount(activity);
      if (overzoomAmount <= 0) {
        CorePreferences.setOverzoomAmount(activity, overzoomAmount + 1);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("broadcast_map_zoom_mode_changed"));
        return true;
      }
    }
    return false;
  }

}
