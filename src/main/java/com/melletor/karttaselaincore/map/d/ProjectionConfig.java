/*
 * Holds process-wide map projection settings: a proj4j UTM zone 35 projection on the GRS80
 * ellipsoid, built once when the class loads, and a settable tile side length that defaults to
 * 512.
 */
package com.melletor.karttaselaincore.map.d;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.proj.Projection;

public final class ProjectionConfig {

  public static final Projection projection;

  /**
   * Dimensions of one side of a map tile.
   */
  protected static int tileSize = 512;

  static {
    projection =
            new CRSFactory().createFromParameters(null, new String[]{"+title=ETRS-TM35FIN", "+proj=utm", "+ellps=GRS80", "+zone=35"}).getProjection();
  }

  public static void setTileSize(int tileSize) {
    ProjectionConfig.tileSize = tileSize;
  }
}
