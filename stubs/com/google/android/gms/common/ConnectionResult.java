/*
 * Stand-in for Google Play services' ConnectionResult: the result code of a Play services
 * check or connection. Only SUCCESS (0, as in Play services) is ever produced by the stand-ins.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
