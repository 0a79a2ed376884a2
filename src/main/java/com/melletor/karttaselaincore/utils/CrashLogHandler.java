/*
 * Records uncaught exceptions to disk and then passes them on. Each exception's stack trace is
 * rendered to a string and written to a file named after the current local time, inside the
 * configured directory. The exception is then handed to whichever default handler was installed
 * when this instance was constructed. A static helper separately broadcasts a text message locally
 * under a fixed action and extra key.
 */
package com.melletor.karttaselaincore.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class which handles uncaught exceptions by writing them to a log file.
 */
public class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    private String m_logDirectory = null;
    private Thread.UncaughtExceptionHandler m_defaultHandler;

    public CrashLogHandler(String logDirectory) {
        m_logDirectory = logDirectory;
        // Only the default handler present at construction time is chained, so this object must be
        // created before it is installed as the new default.
        m_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The name has one-second resolution, so a second crash in the same second overwrites the
        // earlier file, since FileWriter truncates by default.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        //Get string representation of the stack trace
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();
        printWriter.close();
        String fileName = timestamp + ".log";
        // A null directory skips the file but still forwards the exception.
        if (m_logDirectory != null) {
            writeLogFile(stackTrace, fileName);
        }
        m_defaultHandler.uncaughtException(t, e);
    }

    private void writeLogFile(String content, String filename) {
        try {
            File path = new File(m_logDirectory);
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case.
            if (path.mkdirs() || path.isDirectory()) {
                File f = new File(m_logDirectory, filename);
                BufferedWriter bw = new BufferedWriter(new FileWriter(f.getAbsolutePath()));
                try {
                    bw.write(content);
                    bw.flush();
                } finally {
                    bw.close();
                }
            }
        } catch (Exception ex) {
            // Write errors are only printed, so forwarding to the previous handler still happens.
            ex.printStackTrace();
        }
    }

    /**
     * Send a message to the sentry logger.
     * @param ctx The context to send the message from
     * @param message The message to send to sentry
     */
    public static void sendSentryLog(Context ctx, String message) {
        Intent intent = new Intent("sentry_log_message");
        intent.putExtra("extra_sentry_log_message", message);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
