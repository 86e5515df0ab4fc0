/*
 * Checks that CrashHandler, once initialised, handles an exception no thread catches in two ways.
 * It writes a report whose name starts with crash- into the app's files directory, then passes the
 * exception on to the default handler that was in place before init.
 */
package com.fenralin.tracker;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionLeavesReportAndReachesHandlerBefore() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        // Installed before init so that CrashHandler finds this as the handler to pass exceptions
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        Application app = RuntimeEnvironment.getApplication();
        CrashHandler.getInstance().init(app);

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("lost the tracker");
        });
        crashing.start();
        // The uncaught-exception handler runs on the dying thread itself, so once join returns the
        // report has been written.
        crashing.join();

        File[] reports = app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("IllegalStateException: lost the tracker"));
        // The report holds the stack trace, and the lambda's frame names this test class.
        assertTrue(report.contains("CrashHandlerTest"));
        assertSame(IllegalStateException.class, passedOn[0].getClass());
    }
}
