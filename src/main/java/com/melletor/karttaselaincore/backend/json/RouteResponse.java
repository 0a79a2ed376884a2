/*
 * Serializable holder of public fields with no behaviour; both timestamps are primitive longs, so
 * an unset one reads as 0 rather than null.
 */
package com.melletor.karttaselaincore.backend.json;

import java.io.Serializable;

public class RouteResponse implements Serializable {
    public String id;
    public String geometry;
    public String user_id;
    public long modified_timestamp;
    public String name;
    public String location;
    public String type;
    public String keywords;
    public String geometry_point_properties;
    public long created_timestamp;
}
