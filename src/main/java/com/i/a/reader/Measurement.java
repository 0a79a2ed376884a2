/*
 * Holds one keyed value with its label, sample count and type.
 */
package com.i.a.reader;

/**
 * Represents a measurement
 */

public class Measurement {
    public String key;
    public String label;
    public int count;
    public double value;
    public int type;
}
