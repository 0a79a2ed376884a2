/*
 * Reads an XML machine file with a pull parser and copies the start date and user id from a
 * Machine element's ObjectDefinition child into a Report. readMachineFile walks the root's
 * children, readObjectDefinition walks Machine and ObjectDefinition, and skipElement consumes
 * unwanted subtrees. Each helper leaves the parser on the END_TAG of the element it handled, which
 * the while (parser.next() != END_TAG) loops need to reach the next sibling. Parse errors are
 * caught, so fields read before an error are kept.
 */
package com.i.a.reader;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads HPR machine XML files
 */
public class MachineXmlReader {

    /**
     * Must be called on a START_TAG. It counts nested start and end tags until depth returns to 0,
     * leaving the parser on the matching END_TAG. For <a><b/></a> it sees b start (2), b end (1),
     * a end (0).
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
     * When the element has text, returns it and moves to the closing tag. For an empty element
     * next() already lands on END_TAG, so "" is returned with the parser there.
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
     * Returns null when the text does not match the pattern.
     */
    private static Date parseDate(String dateStr, String pattern) {
        Date date = null;
        try {
            date = new SimpleDateFormat(pattern).parse(dateStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }

    private static Date readDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        String dateStr = readText(parser);
        // Tries three fractional-second digits first, then two; if both fail, the result is null.
        Date result = parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        if (result == null) {
            result = parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSZ");
        }

        return result;
    }

    private static void readObjectDefinition(XmlPullParser parser, Report report) {
        try {
            // The loop ends at the Machine END_TAG; an exception stops parsing but keeps fields
            // already set on report.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals("ObjectDefinition")) {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        name = parser.getName();

                        if (name.equals("StartDate")) {
                            report.startDate = readDate(parser);
                        } else if (name.equals("ObjectUserID")) {
                            report.userId = readText(parser);
                        } else {
                            skipElement(parser);
                        }
                    }
                } else {
                    skipElement(parser);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public Report readMachineFile(String fileName){
        Report result = new Report();

        try
        {
            File file = new File(fileName);
            if( file.exists() ){
                FileInputStream fileStream = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser();

                try {
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(fileStream, null);

                    // Moves to the root START_TAG so the loop below iterates over the root's
                    // direct children.
                    parser.nextTag();

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String name = parser.getName();
                        if (name.equals("Machine")) {
                            readObjectDefinition(parser, result);
                        } else {
                            skipElement(parser);
                        }
                    }
                } catch (Exception ex) {
                    ex.getLocalizedMessage();
                } finally {
                    try {
                        fileStream.close();
                    } catch (IOException ex) {
                        ex.getLocalizedMessage();
                    }
                }

            }
            // These are set even when the file does not exist. An exception outside the inner try,
            // such as FileInputStream failing to open, makes the method return null instead.
            result.fileName = file.getName();
            result.format = "HPR";
        }
        catch(Exception ex) {
            ex.getLocalizedMessage();
            result = null;
        }

        return result;
    }

}
