/*
 * Stand-in for Google Play services' Api: names an API added to a GoogleApiClient
 * (LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {
}
