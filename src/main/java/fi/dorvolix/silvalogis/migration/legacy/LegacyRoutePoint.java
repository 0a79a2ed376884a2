/*
 * Holds one route point: position in degrees plus an optional altitude and time, where null means
 * the value is absent and is passed on as null.
 */
package fi.dorvolix.silvalogis.migration.legacy;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class LegacyRoutePoint {
  private LatLng position;
  /**
   * Package-private with no setter, so it stays null unless code in this package assigns it.
   */
  Double altitude;
  private Long time;

  public LatLng getPosition() {
    return position;
  }

  public void setPosition(LatLng position) {
    this.position = position;
  }

  public Double getAltitude() { return altitude; }

  public Long getTime() {
    return time;
  }

  public void setTime(Long time) {
    this.time = time;
  }
}
