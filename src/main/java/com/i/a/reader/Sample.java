package com.i.a.reader;

/**
 * One sampled variable of a PRD file: its value count and range for one object and channel.
 */
public class Sample {
    public String label;
    /**
     * PrdReader adds a sample to a Report only when sampleCount is above zero.
     */
    public int sampleCount;
    public String unit;
    public String channelCode;
    public String note;
    public String sampleId;
    public String objectId;
    public double minValue;
    public double maxValue;
}
