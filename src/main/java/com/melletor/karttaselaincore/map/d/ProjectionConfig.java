package com.melletor.karttaselaincore.map.d;

import org.a.a.a_2;
import org.a.a.d.bi;

public final class ProjectionConfig {

  public static final bi projection;

  /**
   * Dimensions of one side of a map tile.
   */
  protected static int tileSize = 512;

  static {
    // Built once at class load from UTM zone 35 parameters on the GRS80 ellipsoid, and shared by
    // every caller.
    projection =
            new a_2().a(null, new String[]{"+title=ETRS-TM35FIN", "+proj=utm", "+ellps=GRS80", "+zone=35"}).a();
  }

  public static void setTileSize(int tileSize) {
    ProjectionConfig.tileSize = tileSize;
  }
}
