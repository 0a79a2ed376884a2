/*
 * Holds one marker read from legacy preferences: id, visibility, title and position in degrees,
 * set once in the constructor with no setters.
 */
package fi.dorvolix.silvalogis.migration.legacy;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class LegacyMarker {
  private boolean visible;
  private String title;
  private LatLng position;
  /**
   * Stored but not exposed by any getter.
   */
  private String id;

  public boolean isVisible() {
    return visible;
  }

  public String getTitle() {
    return title;
  }

  public LatLng getPosition() {
    return position;
  }

  public LegacyMarker(String id, boolean visible, String title, LatLng position) {
    this.id = id;
    this.visible = visible;
    this.title = title;
    this.position = position;
  }
}
