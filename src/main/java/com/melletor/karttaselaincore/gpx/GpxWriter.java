/*
 * Streams a GPX 1.1 document to a file through an XmlSerializer, one element at a time. Calls must
 * follow document order: open() first, then any mix of waypoints and track blocks, and finally
 * close(). A track block is startTrack, then writeTrackPoint calls, then endTrackSegment, so each
 * track gets exactly one segment. The visible and keyword extension tags use the same names
 * GpxParser reads, so an exported file can be imported again.
 */
package com.melletor.karttaselaincore.gpx;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

public class GpxWriter {
    /**
     * The writer and serializer are set by open(), which the write methods need to have run first.
     */
    private File file;
    private FileWriter fileWriter;
    private XmlSerializer serializer;

    /**
     * Six decimals with US symbols, so the decimal separator is always a dot. Example: 60.1234567
     * is written as 60.123457.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.000000");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    public GpxWriter(File file) {
        this.file = file;

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat.setDecimalFormatSymbols(symbols);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void open() throws IOException {
        // An existing export is replaced.
        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();

        serializer = Xml.newSerializer();
        // Turns on indented output through the standard XmlPull feature name.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        fileWriter = new FileWriter(file);

        serializer.setOutput(fileWriter);

        // Declares UTF-8 and standalone. The gpx element stays open until close().
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "gpx");
        serializer.attribute(null, "version", "1.1");
        serializer.attribute(null, "creator", "Karttaselain Android");
        serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
        serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        serializer.attribute(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
    }

    public void writeWaypoint(String name, double latitude, double longitude, Boolean visible, List<String> keywords) throws IOException {
        serializer.startTag(null, "wpt");
        serializer.attribute(null, "lat", decimalFormat.format(latitude));
        serializer.attribute(null, "lon", decimalFormat.format(longitude));

        serializer.startTag(null, "name");
        serializer.text(name);
        serializer.endTag(null, "name");

        // Null writes no visible tag at all, which the parser reads as not visible.
        if (visible != null) {
            serializer.startTag(null, GpxExtensionNames.VISIBLE_TAG);
            serializer.text(visible ? "1" : "0");
            serializer.endTag(null, GpxExtensionNames.VISIBLE_TAG);
        }

        // A null or empty keyword list writes no keywords element.
        if (keywords != null && !keywords.isEmpty()) {
            serializer.startTag(null, GpxExtensionNames.KEYWORDS_TAG);
            for (String keyword : keywords) {
                serializer.startTag(null, GpxExtensionNames.KEYWORD_TAG);
                serializer.text(keyword);
                serializer.endTag(null, GpxExtensionNames.KEYWORD_TAG);
            }
            serializer.endTag(null, GpxExtensionNames.KEYWORDS_TAG);
        }

        serializer.endTag(null, "wpt");
    }

    /**
     * Leaves both trk and trkseg open. writeTrackPoint calls go into that segment until
     * endTrackSegment() closes both.
     */
    public void startTrack(String name, Boolean visible, List<String> keywords) throws IOException {
        serializer.startTag(null, "trk");

        serializer.startTag(null, "name");
        serializer.text(name);
        serializer.endTag(null, "name");

        if (visible != null) {
            serializer.startTag(null, GpxExtensionNames.VISIBLE_TAG);
            serializer.text(visible ? "1" : "0");
            serializer.endTag(null, GpxExtensionNames.VISIBLE_TAG);
        }

        if (keywords != null && !keywords.isEmpty()) {
            serializer.startTag(null, GpxExtensionNames.KEYWORDS_TAG);
            for (String keyword : keywords) {
                serializer.startTag(null, GpxExtensionNames.KEYWORD_TAG);
                serializer.text(keyword);
                serializer.endTag(null, GpxExtensionNames.KEYWORD_TAG);
            }
            serializer.endTag(null, GpxExtensionNames.KEYWORDS_TAG);
        }

        serializer.startTag(null, "trkseg");
    }

    /**
     * Elevation and time are optional, and their elements are left out when null.
     */
    public void writeTrackPoint(double latitude, double longitude, Double elevation, Long time) throws IOException {
        serializer.startTag(null, "trkpt");
        serializer.attribute(null, "lat", decimalFormat.format(latitude));
        serializer.attribute(null, "lon", decimalFormat.format(longitude));

        if (elevation != null) {
            serializer.startTag(null, "ele");
            // Elevation is rounded to whole units: 12.6 becomes 13 and 12.4 becomes 12.
            serializer.text(String.format(Locale.US, "%d", Math.round(elevation)));
            serializer.endTag(null, "ele");
        }

        if (time != null) {
            serializer.startTag(null, "time");
            // Same pattern the parser reads. The time is formatted in UTC to match the literal
            // 'Z'.
            serializer.text(dateFormat.format(new Date(time)));
            serializer.endTag(null, "time");
        }

        serializer.endTag(null, "trkpt");
    }

    /**
     * Closes the segment and its track together, matching startTrack.
     */
    public void endTrackSegment() throws IOException {
        serializer.endTag(null, "trkseg");
        serializer.endTag(null, "trk");
    }

    /**
     * Ends the root element and the document, then closes the file writer.
     */
    public void close() throws IOException {
        serializer.endTag(null, "gpx");
        serializer.endDocument();
        fileWriter.close();
    }
}
