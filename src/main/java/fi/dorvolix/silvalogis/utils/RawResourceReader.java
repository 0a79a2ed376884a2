/*
 * Reads a raw resource as UTF-8 text, one line at a time, appending '\n' after each line. Line
 * endings are therefore normalized, and non-empty content always ends with a newline. It returns
 * null when the encoding is unavailable or reading fails.
 */
package fi.dorvolix.silvalogis.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class RawResourceReader {

    public static String readRawResource(Context ctx, int resourceId) {
        InputStream inputStream = ctx.getResources().openRawResource(resourceId);

        InputStreamReader in = null;
        try {
            in = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // No reader wraps the stream yet, so the stream itself is closed.
            closeQuietly(inputStream);
            return null;
        }
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while (( line = buf.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the buffered reader also closes the wrapped reader and stream, and it runs
            // on the error return too.
            closeQuietly(buf);
        }
        return text.toString();
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
