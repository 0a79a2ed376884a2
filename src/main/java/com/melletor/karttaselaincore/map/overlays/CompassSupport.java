package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Whether the device can give a compass heading, with the sensors CompassLocationOverlay uses.
 */
public final class CompassSupport {

    private CompassSupport() {
    }

    /**
     * True with a rotation vector sensor, or with both an accelerometer and a magnetometer.
     */
    public static boolean deviceHasCompass(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                || (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
    }
}
