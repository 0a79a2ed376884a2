/*
 * Holds one transport entry as public fields with no logic of its own.
 */
package com.melletor.karttaselaincore.database.sync;

/**
 * Transport entry.
 */

public class Transport {
    /**
     * Logger tag.
     */
    private static final String TAG = "o";

    public String id;

    public String pvt;

    public String rivi;

    public String tsop;

    public Double weight;

    public Integer typeCode;

    /**
     * Primitive doubles, unlike the boxed fields, so an unset coordinate reads as 0.0 rather than
     * null.
     */
    public double latitude;

    public double longitude;

    public Integer widthCode;

    public Integer lengthCode;

    public Integer count;

    public String vehicleName;

    public Integer firstDay;

    public Integer lastDay;

    public String district;

    public String region;

    public String comment;

    public Integer seasonCode;

    public Integer yearCode;

    public Integer flagCode;

    public Integer stateCode;
}
