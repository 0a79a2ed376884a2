package com.melletor.karttaselaincore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Q3 crash log: an uncaught exception is written to a timestamped log file, then handed to the previous handler. */
public class CrashLogHandlerTest {

    @Test
    public void writesTheStackTraceAndHandsOn() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            File dir = new File(Files.createTempDirectory("crash").toFile(), "logs");
            IllegalStateException crash = new IllegalStateException("kaatui");
            new CrashLogHandler(dir.getPath()).uncaughtException(Thread.currentThread(), crash);

            File[] logs = dir.listFiles();
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().matches("\\d{8}_\\d{6}\\.log"));
            assertTrue(new String(Files.readAllBytes(logs[0].toPath())).startsWith("java.lang.IllegalStateException: kaatui"));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
