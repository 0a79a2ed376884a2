package com.melletor.karttaselaincore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crash log: the application installs the handler at its start; an uncaught exception is written to
 * a timestamped file in the app's logs folder, then handed to the handler the platform had installed.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogHandlerTest {

    private static final Throwable[] handedOn = new Throwable[1];

    /** The platform's own handler, there before the application starts (as Android's runtime sets it). */
    @BeforeClass
    public static void platformHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
    }

    @Test
    public void aCrashOnAnyThreadIsLoggedAndHandedOn() throws Exception {
        final IllegalStateException crash = new IllegalStateException("kaatui");
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        worker.join(5000);

        File[] logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{8}_\\d{6}\\.log"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).startsWith("java.lang.IllegalStateException: kaatui"));
        assertSame(crash, handedOn[0]);
    }
}
