/*
 * Keeps the last size angle samples, in radians, in a ring buffer and recomputes their circular
 * mean after each add.
 */
package com.melletor.karttaselaincore.map.overlays;

public class CircularAverage {

    private double[] samples;
    private boolean full;
    private int size;
    private int index;
    /**
     * NaN until the first sample is added.
     */
    private double average = Double.NaN;

    /**
     * size must be at least 1; with 0, the first add indexes past the empty array.
     */
    public CircularAverage(int size) {
        this.size = size;
        this.index = 0;
        samples = new double[size];
    }

    public void add(double sample) {
        samples[index] = sample;
        if (index == size - 1) {
            index = 0;
            full = true;
        } else {
            index++;
        }
        computeAverage();
    }

    public double getAverage() {
        return average;
    }

    private void computeAverage() {
        // index already points past the newest sample
        int count = full ? size : index;
        // A single sample is returned as given, not normalised by atan2.
        if (count == 1) {
            average = samples[0];
        } else {
            double xAve = 0;
            double yAve = 0;
            for (int n = 0; n < count; n++) {
                double sample = samples[n];
                xAve += Math.sin(sample);
                yAve += Math.cos(sample);
            }
            // Mean of unit vectors: 350° and 10° give 0, not 180; the result lies in −π to π.
            average = Math.atan2(xAve, yAve);
        }
    }

}
