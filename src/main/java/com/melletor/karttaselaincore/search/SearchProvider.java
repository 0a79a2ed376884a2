/*
 * Contract for one search source. search runs a query and keeps its results inside the provider,
 * getResults returns them later, and onResultSelected handles a tapped result. Being Serializable
 * lets provider lists travel in intents.
 */
package com.melletor.karttaselaincore.search;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.List;

public abstract class SearchProvider implements Serializable
{
    public abstract String getTitle(Context context);

    public abstract void search(Context context, String query, LatLng location);

    public abstract List<SearchResult> getResults(Context context);

    public abstract void onResultSelected(Context context, SearchResult result);
}
