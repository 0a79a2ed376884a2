/*
 * Plain holder for resource details whose six public fields are strings.
 */
package com.melletor.karttaselaincore.database.sync;

public class ResourceDetails {
    private static final String logTag = "d";

    public String id;
    public String unit;
    public String name;
    public String code;
    public String type;
    public String info;
}
