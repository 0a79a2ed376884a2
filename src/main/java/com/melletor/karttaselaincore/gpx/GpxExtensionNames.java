/*
 * Prefixed element names of the app's own visible and keyword GPX tags, shared by the writer and
 * the parser.
 */
package com.melletor.karttaselaincore.gpx;

public class GpxExtensionNames {
    public static String VISIBLE_TAG = "karttaselain:visible";
    public static String KEYWORDS_TAG = "karttaselain:keywords";
    public static String KEYWORD_TAG = "karttaselain:keyword";
}
