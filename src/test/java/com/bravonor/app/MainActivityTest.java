/*
 * Robolectric tests that launch MainActivity through StartExample.launch and check what launching
 * does. They check that the crash handler is installed as the default and that JPush is
 * initialised and follows pause and resume. They check that fine location is requested only when
 * the permission is missing. The last test checks that installApk starts a view intent for an APK.
 */
package com.bravonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.api.JPushInterface;

import com.fenralin.tracker.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startInstallsCrashHandlerAsksForLocationAndFollowsPauseAndResume() throws Exception {
        // Each test launches its own activity, and the app's permissions start ungranted unless a
        // test grants them.
        ActivityController<MainActivity> controller = StartExample.launch();
        // assertSame requires the default handler to be the CrashHandler singleton itself.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(JPushInterface.isInitialised());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Pausing and then resuming shows that JPush's resumed flag follows the activity's
        // lifecycle in both directions.
        controller.pause();
        assertFalse(JPushInterface.isResumed());
        controller.resume();
        assertTrue(JPushInterface.isResumed());
    }

    @Test
    public void startDoesNotAskForLocationWhenGranted() throws Exception {
        // With the permission granted before launch, the activity must not ask, so
        // getLastRequestedPermission stays null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(shadowOf(StartExample.launch().get()).getLastRequestedPermission());
    }

    @Test
    public void installApkOffersThePackage() throws Exception {
        MainActivity activity = StartExample.launch().get();
        Uri apk = Uri.parse("content://com.bravonor.app.fileprovider/download/Tracker.apk");
        activity.installApk(apk);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(apk, intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Only the new-task bit is checked; any other flags on the intent are ignored.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
