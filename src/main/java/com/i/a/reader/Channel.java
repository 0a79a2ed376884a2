package com.i.a.reader;

/**
 * One measuring channel of a PRD file with its scale and data layout.
 */
public class Channel {
    public String label;
    public String shortLabel;
    /**
     * PrdReader adds a channel to a Report only when count is above zero.
     */
    public int count;
    public String unit;
    public String code;
    public String note;
    public double scale;
    public int position;
    public int offset;
    public double total;
}
