/*
 * Reads settings, markers and routes from the old shared-preferences file and converts them into
 * current types. Markers and routes are stored as a comma-separated id list, with separate keys
 * per id for title, visibility and data. Coordinates are integers scaled by a million. Legacy map
 * type names are mapped to layer ids through resolveMapType and getExtraLayers. The
 * SharedPreferences handle is cached statically from the first context passed in.
 */
package fi.dorvolix.silvalogis.migration.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melletor.karttaselaincore.settings.MapLayer;
import com.mapbox.mapboxsdk.geometry.LatLng;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.List;

public class LegacyPreferences {
  /**
   * Filled on the first getPreferences call; contexts passed in later do not change it.
   */
  private static SharedPreferences preferences;

  public static SharedPreferences getPreferences(Context context) {
    if (preferences == null) {
      preferences = context.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
    }

    return preferences;
  }

  /**
   * All these defaults are null, so a missing key reads as null.
   */
  private static final String defaultInstallationId = null;

  private static final String defaultMapType = null;

  private static final String defaultMarkers = null;
  private static final String defaultMarkerTitle = null;
  private static final String defaultMarkerVisible = null;

  private static final String defaultRoutes = null;
  private static final String defaultRouteTitle = null;
  private static final String defaultRouteVisible = null;
  private static final String defaultRoutePoints = null;

  // OLD PREFERENCES WERE SAVED IN THIS FILE
  public static final String PrefsFile = "KarttaselainPrefsFile";

  public static String getInstallationId(Context context) {
    String result = getPreferences(context).getString("installation_id", defaultInstallationId);

    return result;

  }

  /**
   * Any non-empty map type gets the first layer id, and "MapWithBorders" and "OrtoWithBorders" add
   * a second comma-joined id string; e.g. "Orto" yields one entry, and an unknown type still
   * yields the first entry.
   */
  private static List<String> getExtraLayers(String mapType) {
    List<String> list = new ArrayList<>();

    if (!TextUtils.isEmpty(mapType)) {
      list.add("syvyyskayrat");

      switch (mapType) {
        case "DefaultMap":
          break;
        case "MapWithBorders":
          list.add("kiinteistojaotus,kiinteistotunnukset");
          break;
        case "Orto":
          break;
        case "OrtoWithBorders":
          list.add("kiinteistojaotus,kiinteistotunnukset");
          break;
        case "BackgroundMap":
          break;
        default:
      }
    }

    return list;
  }

  /**
   * Examples: "MapWithBorders" gives "maastokartta", "Nautical_12" passes through unchanged, and
   * "Nautical_2", any other unknown name, null or empty give null.
   */
  private static String resolveMapType(String mapType) {
    if (!TextUtils.isEmpty(mapType)) {
      String result = null;

      switch (mapType) {
        case "DefaultMap":
          result = "maastokartta";
          break;
        case "MapWithBorders":
          result = "maastokartta";
          break;
        case "Orto":
          result = "ortokuva";
          break;
        case "OrtoWithBorders":
          result = "ortokuva";
          break;
        case "BackgroundMap":
          result = "taustakartta";
          break;
        default:
          result = null;
      }

      if (result == null) {
        List<String> navKeys = new ArrayList<>();
        navKeys.add("Nautical_3");
        navKeys.add("Nautical_4");
        navKeys.add("Nautical_5");
        navKeys.add("Nautical_6");
        navKeys.add("Nautical_7");
        navKeys.add("Nautical_8");
        navKeys.add("Nautical_9");
        navKeys.add("Nautical_10");
        navKeys.add("Nautical_11");
        navKeys.add("Nautical_12");
        navKeys.add("Nautical_13");
        navKeys.add("Nautical_14");
        navKeys.add("Nautical_15");
        navKeys.add("Nautical_16");
        navKeys.add("Nautical_17");
        navKeys.add("Nautical_18");
        navKeys.add("Nautical_19");
        navKeys.add("Nautical_20");

        if (navKeys.contains(mapType)) {
          result = mapType;
        }
      }

      mapType = result;

    } else {
      mapType = null;
    }

    return mapType;
  }

  public static MapLayer getMapType(Context context) {
    // A missing key falls back to "DefaultMap", so the result is null only when a stored type is
    // not recognised.
    String mapType = getPreferences(context).getString("mapType", "DefaultMap");

    MapLayer result = null;

    mapType = LegacyPreferences.resolveMapType(mapType);

    if (mapType != null) {
      result = MapLayer.findById(context, mapType);
    }

    return result;
  }

  public static List<MapLayer> getMapTypes(Context context) {
    String mapType = getPreferences(context).getString("mapType", "DefaultMap");

    List<MapLayer> result = new ArrayList<>();

    List<String> layerIds = getExtraLayers(mapType);

    for (String layerId : layerIds) {
      result.add(MapLayer.findById(context, layerId));
    }

    return result;
  }

  public static LatLng getMapCenter(Context context) {
    int latitudeInt = getPreferences(context).getInt("mapCenterLat",
        64867417);
    int longitudeInt  = getPreferences(context).getInt("mapCenterLon",
        25029790);
    // Scaled integers become degrees, e.g. 60123456 gives 60.123456.
    LatLng result = new LatLng(latitudeInt / 1000000.0, longitudeInt / 1000000.0);
    return result;
  }

  /**
   * Return legacy zoom level converted for the new implementation (legacy value - 4, at least 0).
   * @param context context for accessing preferences
   * @return converted zoom level
   */
  public static Integer getZoomLevel(Context context) {
    // Example: stored 3 gives max(0, -1) = 0, and a missing key gives 10 - 4 = 6.
    return Math.max(0,
        Integer.valueOf(
            getPreferences(context).getInt("zoomLevel", 10))
            - 4);
  }

  public static int countMarkers(Context context) {
    String value = getPreferences(context).getString("mapMarkers", defaultMarkers);

    int count = 0;

    if (value != null && value.length() > 0) {
      // split keeps empty ids between commas but drops trailing ones, so "a,,b" counts 3 while
      // getMarkers returns 2, and "a,b," counts 2.
      count = value.split(",").length;
    }

    return count;
  }

  public static List<LegacyMarker> getMarkers(Context context) {
    List<LegacyMarker> result = new ArrayList<>();

    SharedPreferences preferences = getPreferences(context);

    String mapMarkerValue = preferences.getString("mapMarkers", defaultMarkers);

    if (mapMarkerValue != null && mapMarkerValue.length() > 0)
    {
      String[] markerIds = mapMarkerValue.split(",");

      for (String id : markerIds)
      {
        if (!TextUtils.isEmpty(id))
        {
          // A missing visibility defaults to true, a missing title to the localized placeholder,
          // and missing coordinates to 0, giving position 0,0.
          boolean visible = preferences.getBoolean(String.format("marker_visible_%s", id), true);
          String title = preferences.getString(String.format("marker_title_%s", id),
              context.getString(R.string.name_not_defined_legacy_data));
          int latitude = preferences.getInt(String.format("marker_lat_%s", id), 0);
          int longitude = preferences.getInt(String.format("marker_lon_%s", id), 0);
          LatLng position = new LatLng(latitude / 1000000.0, longitude / 1000000.0);

          LegacyMarker marker = new LegacyMarker(id, visible, title, position);

          result.add(marker);
        }
      }
    }

    return result;
  }

  public static int countRoutes(Context context) {
    String rawValue = getPreferences(context).getString("mapRoutes", defaultRoutes);

    int count = 0;

    if (rawValue != null && rawValue.length() > 0) {
      // Counted the same way as markers; getRoutes also skips ids whose points key is missing, so
      // this count can exceed the number of routes returned.
      count = rawValue.split(",").length;
    }

    return count;
  }

  public static List<LegacyRoute> getRoutes(Context context) {
    List<LegacyRoute> result = new ArrayList<>();

    SharedPreferences preferences = getPreferences(context);

    String mapRouteValue = preferences.getString("mapRoutes", defaultRoutes);

    if (mapRouteValue != null && mapRouteValue.length() > 0)
    {
      String[] routeIds = mapRouteValue.split(",");

      for (String id : routeIds)
      {
        if (!TextUtils.isEmpty(id))
        {
          boolean visible = preferences.getBoolean(String.format("route_visible_%s", id), true);
          String title = preferences.getString(String.format("route_title_%s", id),
              context.getString(R.string.name_not_defined_legacy_data));
          String rawPoints = preferences.getString(String.format("route_points_%s", id),
              defaultRoutePoints);

          // A route with no points key is left out entirely.
          if (rawPoints != null)
          {
            LegacyRoute route = new LegacyRoute(id, visible, title);

            String[] routePointValues = rawPoints.split(",");

            long totalDistanceMeters = 0;

            long ltime = -1;

            for (String rawPoint : routePointValues)
            {
              // Each point is "lat;lon" with an optional ";time", e.g. "60123456;24123456;1400"
              // gives 60.123456, 24.123456 and time 1400; a non-numeric or missing coordinate
              // throws out of this method.
              String[] parts = rawPoint.split(";");

              int latitude = Integer.parseInt(parts[0]);
              int longitude = Integer.parseInt(parts[1]);

              long time = -1;

              if (parts.length > 2)
              {
                try
                {
                  time = Long.parseLong(parts[2]);
                }
                catch (NumberFormatException nfex)
                {
                  // An unparsable time is treated like a missing one and stored as a null time.
                  time = -1;
                }
              }

              LegacyRoutePoint routePoint = new LegacyRoutePoint();
              routePoint.setPosition(new LatLng(latitude / 1000000.0, longitude / 1000000.0));
              routePoint.setTime(time != -1 ? Long.valueOf(time) : null);

              route.getPoints().add(routePoint);

              // Adds the difference between this point's time and the previous point's when both
              // exist; times 100, -1, 250 add nothing, because each pair contains a -1.
              if ((ltime != -1) && (time != -1))
              {
                totalDistanceMeters += (time - ltime);
              }

              // Ends as the last point's time, and -1 if that point had none, because -1 is boxed
              // rather than mapped to null.
              route.setEndTime(time);

              ltime = time;
            }

            route.setTotalDistance(totalDistanceMeters);

            result.add(route);
          }
        }
      }
    }

    return result;
  }
}
