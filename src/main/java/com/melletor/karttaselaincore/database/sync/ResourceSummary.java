/*
 * Plain holder for a resource summary; the two flags are boxed Booleans and may stay null.
 */
package com.melletor.karttaselaincore.database.sync;

public class ResourceSummary {
    private static final String logTag = "e";

    public String id;
    public String unit;
    public String name;
    public String code;
    public Boolean active;
    public Boolean deleted;
}
