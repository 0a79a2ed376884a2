/*
 * Plain holder pairing a string key with a string value, both public.
 */
package com.melletor.karttaselaincore.sync;

public class SyncKeyValue {
    public String key;
    public String value;
}
