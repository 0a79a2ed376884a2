/*
 * Recognises specific device models by comparing the build's model and manufacturer strings with
 * the values registered for each enum constant in two static maps.
 */
package com.melletor.karttaselaincore.utils;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceQuirks {
    public static enum DeviceModel {
        SamsungXCover2;
    }

    private static Map<DeviceModel, String> modelNames = new HashMap<>();
    private static Map<DeviceModel, String> manufacturerNames = new HashMap<>();

    static {
        modelNames.put(DeviceModel.SamsungXCover2, "GT-S7710");
        manufacturerNames.put(DeviceModel.SamsungXCover2, "samsung");
    }


    /**
     * Both strings must match exactly. A constant that has no entry in either map makes this
     * lookup throw.
     */
    public static boolean matchesDevice(DeviceModel lookedFor) {
        return modelNames.get(lookedFor).equals(android.os.Build.MODEL) &&
                manufacturerNames.get(lookedFor).equals(android.os.Build.MANUFACTURER);
    }
}
