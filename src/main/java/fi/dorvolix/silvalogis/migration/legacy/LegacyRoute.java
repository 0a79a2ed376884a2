/*
 * Collects one legacy route: visibility, title, an ordered point list that the caller fills
 * through getPoints(), and a total and end time that LegacyPreferences sets.
 */
package fi.dorvolix.silvalogis.migration.legacy;

import java.util.ArrayList;

public class LegacyRoute {
  private boolean visible;
  private String title;
  /**
   * getPoints returns this list itself, so points the caller adds go straight into the route.
   */
  private ArrayList<LegacyRoutePoint> points = new ArrayList<>();
  private String id;

  // these are only set, not read
  private long totalDistance;
  private Long endTime;

  public boolean isVisible() {
    return visible;
  }

  public String getTitle() {
    return title;
  }

  public ArrayList<LegacyRoutePoint> getPoints() {
    return points;
  }

  public LegacyRoute(String id, boolean visible, String title) {
    this.id = id;
    this.visible = visible;
    this.title = title;
  }

  public void setTotalDistance(long totalDistance) {
    this.totalDistance = totalDistance;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }
}
