/*
 * Pulls values out of result-file text, where each value follows a tag such as "~124 2 " and runs
 * up to the next "~". extractValue finds a tag and returns that raw span. extractList and
 * extractIntegerList pass the span to splitLines or splitIntegers. The readDecimals methods pair
 * an integer-part tag with a thousandths tag (the same tag with a leading 1) to build doubles. All
 * methods are static and keep no state, so readers may call them in any order on the same
 * contents.
 */
package com.i.a.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts tagged values from result file contents
 */
public class FieldParser {

    /**
     * Marks the start of every tag; extractValue ends a value at the next occurrence of this text.
     */
    private static String tagPrefix = "~";
    public final static String[] lineSeparators = new String[] { "\r\n", "\n" };

    public final static String[] spaceSeparators = new String[] { " " };

    public static String extractValue(String searchIn,
                                      String varId, int startIndex, boolean stripNewline) {
        String res = "";

        if (searchIn == null) {
            return null;
        } else if (searchIn.length() == 0) {
            return null;
        }

        // The trailing space keeps a tag like "~12 4" from matching inside "~12 41 ".
        if (!varId.endsWith(" ")) {
            varId = varId + " ";
        }

        // For a missing tag indexOf gives -1, so startIndex becomes varId.length() - 1 and the
        // check below fails, leaving res as ""; a found tag always yields at least varId.length().
        startIndex = searchIn.indexOf(varId, startIndex);
        startIndex = startIndex + varId.length();

        if (startIndex >= varId.length()) {
            //find next variable -- if exists
            int nextIndex = searchIn.indexOf(tagPrefix, startIndex);
            // A negative length means there is no later "~", so the value runs to the end of the
            // text. Example: in "~5 1 abc\n~6 1 x" the tag "~5 1" gives "abc\n", or "abc" with
            // stripNewline.
            int length = nextIndex - startIndex;
            if (length >= 0) {
                res = searchIn.substring(startIndex, startIndex + length);
            } else {
                res = searchIn.substring(startIndex);
            }
        }

        return stripNewline ? stripNewlines(res) : res;

    }

    /**
     * Drops one leading line break, then splits on "\n" only, so any "\r" stays at the end of a
     * line. An empty or null value throws inside the try, and the empty list is returned. The list
     * from Arrays.asList is fixed-size: set works on it, but add and remove throw.
     */
    public static List<String> splitLines(String value) {
        List<String> res = new ArrayList<>();

        try {
            //remove newline from begin
            String testStr = value.substring(0, 1);
            if (testStr.equalsIgnoreCase("\n")) {
                value = value.substring(1);
            }

            res = Arrays.asList(value.split("\n"));
        } catch (Exception ex) {
        }

        return res;
    }

    /**
     * Splits on spaces and line breaks, so "3 4\n" and "\n3\n4" both yield [3, 4]. The first token
     * that is not an integer ends the list.
     */
    public static List<Integer> splitIntegers(String value) {
        List<Integer> res = new ArrayList<Integer>();

        try {
            // A blank value splits to a single "", which Integer.valueOf rejects, so it yields an
            // empty list.
            List<String> strings = new ArrayList<String>(Arrays.asList(value.trim().split("\\s+")));
            for (String s : strings) {
                res.add(Integer.valueOf(s));
            }
        } catch (Exception ex) {
        }

        return res;
    }

    //get list of string values
    public static List<String> extractList(String searchIn, String varId, int startIndex) {

        if (searchIn == null ) {
            return null;
        } else if (searchIn.length() == 0) {
            return null;
        }

        // A missing tag gives "" here, so the empty list is returned without calling splitLines.
        String res = extractValue(searchIn, varId, startIndex, false);

        List<String> result = new ArrayList<String>();
        if (!res.equals("")) {
            result = splitLines(res);
        }

        return result;
    }

    public static List<Integer> extractIntegerList(String searchIn, String varId, int startIndex) {
        if (searchIn == null) {
            return null;
        } else if (searchIn.length() == 0) {
            return null;
        }

        String res = extractValue(searchIn, varId, startIndex, false);

        List<Integer> result = new ArrayList<Integer>();
        if (!res.equals("")) {
            result = splitIntegers(res);
        }

        return result;
    }

    /**
     * The span after "~111 1 " must be a bare integer, since Integer.parseInt accepts no spaces or
     * line breaks. Anything else, including a missing tag, throws NumberFormatException.
     */
    public static int parseCount(String searchIn) {
        String res = extractValue(searchIn, "~111 1 ", 0, false);
        int objectCount = Integer.parseInt(res);
        return objectCount;
    }

    /**
     * Each result is the integer part plus thousandths: 12 under "~241 4 " and 345 under "~1241 4
     * " give 12.345. The second list must be at least as long as the first, or get throws
     * IndexOutOfBoundsException.
     */
    public static List<Double> readDecimals241(String searchIn) {
        List<Integer> parts1 = extractIntegerList(searchIn, "~241 4 ", 0);
        List<Integer> parts2 = extractIntegerList(searchIn, "~1241 4 ", 0);

        List<Double> result = new ArrayList<>();
        for (int i = 0; i < parts1.size(); i++) {
            result.add(parts1.get(i) + parts2.get(i) / (double) 1000);
        }

        return result;
    }

    /**
     * Same pairing as readDecimals241, for the "~236 2 " and "~1236 2 " tags.
     */
    public static List<Double> readDecimals236(String searchIn) {
        List<Integer> parts1 = extractIntegerList(searchIn, "~236 2 ", 0);
        List<Integer> parts2 = extractIntegerList(searchIn, "~1236 2 ", 0);

        List<Double> result = new ArrayList<>();
        for (int i = 0; i < parts1.size(); i++) {
            result.add(parts1.get(i) + parts2.get(i) / (double) 1000);
        }

        return result;
    }

    /**
     * Same pairing as readDecimals241, for the "~202 1 " and "~1202 1 " tags.
     */
    public static List<Double> readDecimals202(String searchIn){
        List<Integer> parts1 = extractIntegerList(searchIn, "~202 1 ", 0);
        List<Integer> parts2 = extractIntegerList(searchIn, "~1202 1 ", 0);

        List<Double> result = new ArrayList<>();
        for (int i = 0; i < parts1.size(); i++) {
            result.add(parts1.get(i) + parts2.get(i) / (double) 1000);
        }

        return result;
    }

    /**
     * Same pairing as readDecimals241, for the "~234 2 " and "~1234 2 " tags.
     */
    public static List<Double> readDecimals234(String searchIn) {
        List<Integer> parts1 = extractIntegerList(searchIn, "~234 2 ", 0);
        List<Integer> parts2 = extractIntegerList(searchIn, "~1234 2 ", 0);

        List<Double> result = new ArrayList<>();
        for (int i = 0; i < parts1.size(); i++) {
            result.add(parts1.get(i) + parts2.get(i) / (double) 1000);
        }

        return result;
    }

    /**
     * Here a missing thousandths entry counts as 0, so 7 with no matching fraction gives 7.0.
     */
    public static List<Double> readDecimals246(String searchIn) {
        List<Integer> parts1 = extractIntegerList(searchIn, "~246 1 ", 0);
        List<Integer> parts2 = extractIntegerList(searchIn, "~1246 1 ", 0);

        List<Double> result = new ArrayList<>();
        for (int i = 0; i < parts1.size(); i++) {
            // fractional part is optional
            int fraction = i < parts2.size() ? parts2.get(i) : 0;
            result.add(parts1.get(i) + fraction / (double) 1000);
        }

        return result;
    }

    /**
     * Same as readDecimals246, but for the "~246 18 " and "~1246 18 " tags.
     */
    public static List<Double> readDecimals24618(String searchIn) {
        List<Integer> parts1 = extractIntegerList(searchIn, "~246 18 ", 0);
        List<Integer> parts2 = extractIntegerList(searchIn, "~1246 18 ", 0);

        List<Double> result = new ArrayList<>();
        for (int i = 0; i < parts1.size(); i++) {
            // fractional part is optional
            int fraction = i < parts2.size() ? parts2.get(i) : 0;
            result.add(parts1.get(i) + fraction / (double) 1000);
        }

        return result;
    }

    /**
     * replaceAll treats "\n" as a regex matching a line feed, so only line feeds are removed and
     * any "\r" stays.
     */
    private static String stripNewlines(String value){
        String res = value.replaceAll("\n", "");
        return res;
    }
}
