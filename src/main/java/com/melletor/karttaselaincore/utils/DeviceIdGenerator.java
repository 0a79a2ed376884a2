package com.melletor.karttaselaincore.utils;

import android.content.Context;

import java.util.UUID;

/**
 * Makes the installation id that CorePreferences stores once per installation.
 */
public class DeviceIdGenerator {

    public static String generateId(Context context) {
        return UUID.randomUUID().toString();
    }
}
