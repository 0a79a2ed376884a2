/*
 * Reads a GPX file with a pull parser and stores each waypoint as a place and each track segment
 * as a route in the sync database. importFile walks the root's children, passes wpt and trk to
 * their importers and skips any other element. Each reader starts on its START_TAG and must leave
 * the parser on the matching END_TAG, so the caller's next() resumes on the following sibling. A
 * bad waypoint or segment is logged and skipped, while a wrong root element or a read error
 * escapes the loop and ends the whole file. The listener gets running counts per file and the ids
 * of items marked visible, and a static flag lets cancel() stop between top-level elements.
 */
package com.melletor.karttaselaincore.gpx;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GpxParser {
    private static final String TAG = "a";

    /**
     * A null namespace makes require() skip the namespace check.
     */
    private static final String NAMESPACE = null;

    /**
     * Same pattern GpxWriter writes, and the same without milliseconds. Times are read in UTC to
     * match the literal 'Z'.
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static SimpleDateFormat TIME_FORMAT_SECONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        TIME_FORMAT_SECONDS.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Cleared at the start of importFile, so cancel() affects only a file already being read.
     */
    private static volatile boolean cancelled = false;

    public static void importFile(Context context, File file, ImportListener listener) throws IOException, XmlPullParserException {
        cancelled = false;

        // A missing file is ignored, with no error and no progress.
        if (file.exists()) {
            FileInputStream inputStream = new FileInputStream(file);

            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName() keeps the prefix, which the
                // GpxExtensionNames constants rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, null);
                // A root other than gpx fails in require, and the exception reaches the caller.
                parser.nextTag();

                parser.require(XmlPullParser.START_TAG, NAMESPACE, "gpx");

                int placesImported = 0;
                int routesImported = 0;

                // Ends at </gpx>, the first END_TAG seen at this level, because every child is
                // consumed through its own END_TAG.
                while (parser.next() != XmlPullParser.END_TAG) {
                    // Breaking here still reaches the move to the imported folder, so a cancelled
                    // file is moved as if it were finished.
                    if (cancelled) {
                        break;
                    }

                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    switch (parser.getName()) {
                        case "wpt":
                            importWaypoint(context, parser, listener);
                            // Counts are kept only when there is a listener, and they include
                            // waypoints whose import failed and was skipped.
                            if (listener != null) {
                                placesImported++;
                                listener.onProgress(file.getName(), placesImported, routesImported);
                            }
                            break;
                        case "trk":
                            // One count per trk, however many segments it holds.
                            importTrack(context, parser, listener);
                            if (listener != null) {
                                routesImported++;
                                listener.onProgress(file.getName(), placesImported, routesImported);
                            }
                            break;
                        default:
                            skipElement(parser);
                            break;
                    }
                }

                // After importing, the file is moved to the imported folder
                file.renameTo(new File(StorageFolders.getImportedFolder(context), file.getName()));
            } finally {
                inputStream.close();
            }
        }
    }

    /**
     * Consumes the current element and all its children by counting depth, and ends on its
     * END_TAG. Example: <a><b/></a> goes to 1, then 2 at <b>, 1 at </b> and 0 at </a>.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Advances until the END_TAG with the given name, so parsing resumes after the failed element.
     */
    private static void skipToEndTag(XmlPullParser parser, String tag) {
        // Errors while skipping are logged and not thrown, and reaching END_DOCUMENT also stops
        // the loop.
        try {
            while (!(parser.getEventType() == XmlPullParser.END_TAG && tag.equals(parser.getName()))) {
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to skip element.");
        }
    }

    /**
     * lat and lon are required: a missing attribute gives null, which Double.parseDouble rejects,
     * and the waypoint is skipped.
     */
    private static void importWaypoint(Context context, XmlPullParser parser, ImportListener listener) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "wpt");
            Double latitude = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lat"));
            Double longitude = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lon"));
            String notes = null;
            String keywords = null;
            // Without a visible tag of value 1, the place is stored but not reported to the
            // listener.
            boolean visible = false;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                
                String name = parser.getName();
                if (name.equals("name")) {
                    notes = readName(parser);
                } else if (name.equals(GpxExtensionNames.VISIBLE_TAG)) {
                    visible = readVisible(parser);
                } else if (name.equals(GpxExtensionNames.KEYWORDS_TAG)) {
                    keywords = readKeywords(parser);
                } else {
                    skipElement(parser);
                }
            }

            // Each imported place belongs to the current user id. The GPX name becomes the notes,
            // and the keywords are stored as their JSON array text.
            SyncItem item = new SyncItem();
            item.name = CorePreferences.getUserId(context);
            item.notes = notes;
            item.type = "place";
            item.location = new LatLng(latitude, longitude);
            item.memberIdsJson = keywords;

            SyncDatabase2.getInstance(context).insertAnnotation(item);

            if (visible && listener != null) {
                // Uses item.id as it stands after the insert.
                listener.onItemImported(item.id);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to import waypoint.");
            // Leaves the parser on </wpt> so the top-level loop carries on with the next element.
            skipToEndTag(parser, "wpt");
        }
    }

    /**
     * Each trkseg becomes a separate route item with the track's name and keywords. Only values
     * read before that segment are used, because they are passed when the segment is reached, and
     * GpxWriter writes them first.
     */
    private static void importTrack(Context context, XmlPullParser parser, ImportListener listener) {
        ArrayList<String> segmentIds = new ArrayList<>();
        boolean visible = false;

        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "trk");
            String name = null;
            String keywords = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                
                String tag = parser.getName();
                if (tag.equals("name")) {
                    name = readName(parser);
                } else if (tag.equals(GpxExtensionNames.VISIBLE_TAG)) {
                    visible = readVisible(parser);
                } else if (tag.equals(GpxExtensionNames.KEYWORDS_TAG)) {
                    keywords = readKeywords(parser);
                } else if (tag.equals("trkseg")) {
                    String segmentId = importTrackSegment(context, name, keywords, parser);
                    if (segmentId != null) {
                        segmentIds.add(segmentId);
                    }
                } else {
                    skipElement(parser);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to import route.");
        }

        // Notify listener about GPX segments only if track was marked as visible
        for (String segmentId : segmentIds) {
            // visible is known only after the whole trk is read, so a tag placed after the
            // segments still applies to all of them.
            if (visible && listener != null) {
                listener.onItemImported(segmentId);
            }
        }
    }

    /**
     * Returns the new route id, or null when the segment had no points or failed. A failed
     * segment's item is deleted by id before skipping to </trkseg>.
     */
    private static String importTrackSegment(Context context, String name, String keywords, XmlPullParser parser) {
        String segmentId = null;

        SyncItem item = new SyncItem();

        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "trkseg");

            item.name = CorePreferences.getUserId(context);
            item.type = "route";
            item.notes = name;
            item.memberIdsJson = keywords;

            // Example: points (lat 60.1, lon 24.9) and (60.2, 25.1) give contact
            // {"type":"MultiLineString","coordinates":[[[24.9,60.1],[25.1,60.2]]]}, one line in
            // GeoJSON lon-lat order, and description [[[e1,t1,0],[e2,t2,0]]].
            JSONObject geoJson;
            JSONArray multiCoordinates = new JSONArray();
            JSONArray lineCoordinates = new JSONArray();

            JSONArray dataRoot = new JSONArray();
            JSONArray trackPoints = new JSONArray();

            TrackPoint firstTrackPoint = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tag = parser.getName();
                if (tag.equals("trkpt")) {
                    TrackPoint point = parseTrackPoint(parser);

                    // Per point: elevation, timestamp and a third value always stored as 0
                    JSONArray point3d = new JSONArray();
                    // A missing elevation or time is stored as 0, so a real 0 can't be told apart
                    // from an absent value.
                    point3d.put(point.elevation != null ? point.elevation : 0);
                    point3d.put(point.time != null ? point.time : 0);
                    point3d.put(0);
                    trackPoints.put(point3d);

                    JSONArray c = new JSONArray();
                    c.put(point.lon);
                    c.put(point.lat);
                    lineCoordinates.put(c);

                    // The route's location is its first point.
                    if (firstTrackPoint == null) {
                        item.location = new LatLng(point.lat, point.lon);
                        firstTrackPoint = point;
                    }
                } else {
                    skipElement(parser);
                }
            }

            // An empty segment stores nothing and returns null.
            if (trackPoints.length() > 0) {
                multiCoordinates.put(lineCoordinates);
                geoJson = new JSONObject();
                geoJson.put("type", "MultiLineString");
                geoJson.put("coordinates", multiCoordinates);
                item.contact = geoJson.toString();

                dataRoot.put(trackPoints);
                item.description = dataRoot.toString();

                SyncDatabase2.getInstance(context).insertAnnotation(item);

                segmentId = item.id;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to import route fully. Deleting possible partial route");
            SyncDatabase2.getInstance(context).deleteAnnotation(item.id);
            skipToEndTag(parser, "trkseg");
        }

        return segmentId;
    }

    /**
     * Errors here propagate, so one bad point, such as one without lat, fails the whole segment.
     */
    private static TrackPoint parseTrackPoint(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "trkpt");
        TrackPoint point = new TrackPoint();
        point.lat = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lat"));
        point.lon = Double.parseDouble(parser.getAttributeValue(NAMESPACE, "lon"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("ele")) {
                point.elevation = readElevation(parser);
            } else if (name.equals("time")) {
                point.time = readTime(parser);
            } else {
                skipElement(parser);
            }
        }

        return point;
    }

    /**
     * Boxed fields, so an absent ele or time stays null.
     */
    private static class TrackPoint {
        public Double lat;
        public Double lon;
        public Double elevation;
        public Long time;
    }

    /**
     * An empty <name/> gives an empty string: readText meets the END_TAG directly, and require
     * then accepts it.
     */
    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "name");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "name");
        return title;
    }

    private static boolean readVisible(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, GpxExtensionNames.VISIBLE_TAG);
        // Only the integer 1 counts as visible. 0, other numbers and empty text give false, and
        // non-numeric text throws.
        boolean visible = Integer.valueOf(1).equals(readInt(parser));
        parser.require(XmlPullParser.END_TAG, NAMESPACE, GpxExtensionNames.VISIBLE_TAG);
        return visible;
    }

    /**
     * Takes the text of every child element, whatever its tag. Example:
     * <keyword>a</keyword><keyword>b</keyword> gives ["a","b"], and no children give [].
     */
    private static String readKeywords(XmlPullParser parser) throws IOException, XmlPullParserException {
        JSONArray keywords = new JSONArray();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, GpxExtensionNames.KEYWORDS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            keywords.put(readText(parser));
        }
        parser.require(XmlPullParser.END_TAG, NAMESPACE, GpxExtensionNames.KEYWORDS_TAG);
        return keywords.toString();
    }

    private static Double readElevation(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "ele");
        // An empty ele gives null, which is later stored as 0.
        Double elevation = readDouble(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "ele");
        return elevation;
    }

    private static Long readTime(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "time");
        String timeStr = readText(parser);

        Long time = null;

        try {
            // A time without milliseconds is read with the seconds-only pattern. A time that
            // matches neither becomes null, which is stored as 0.
            time = (timeStr.indexOf('.') < 0 ? TIME_FORMAT_SECONDS : TIME_FORMAT).parse(timeStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        parser.require(XmlPullParser.END_TAG, NAMESPACE, "time");

        return time;
    }

    /**
     * Expects the parser on a START_TAG and leaves it on the END_TAG. With text, nextTag() moves
     * past the text; otherwise the result is an empty string.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Works like readText, and text that isn't an integer throws NumberFormatException.
     */
    private static Integer readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        Integer result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = Integer.parseInt(parser.getText());
            parser.nextTag();
        }
        return result;
    }

    private static Double readDouble(XmlPullParser parser) throws IOException, XmlPullParserException {
        Double result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = Double.parseDouble(parser.getText());
            parser.nextTag();
        }
        return result;
    }

    /**
     * Sets the flag checked once per top-level element, so a waypoint or track already being read
     * finishes first.
     */
    public static void cancel() {
        cancelled = true;
    }

    /**
     * onProgress gets this file's running place and route counts. onItemImported gets the id of
     * each item marked visible, once per route segment.
     */
    public interface ImportListener {
        void onProgress(String file, int totalPlaces, int totalRoutes);
        void onItemImported(String itemId);
    }
}
