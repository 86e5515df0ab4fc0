/*
 * Drives the app's native module under Robolectric as JavaScript would. setUp launches the main
 * activity and takes the module from the app package. Each test sets up a system service the
 * module reads, such as connectivity, downloads or Wi-Fi scan results, then calls the module. It
 * then checks what the module answered to a recording callback, or which intent it started. The
 * nested shadow makes a download query report the file its request was given, which the module is
 * expected to read when a download completes.
 */
package com.bravonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** TrackerAppModule's jobs, called as the JS side calls them on the module the app's package makes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackerAppModuleTest.DownloadService.class)
public class TrackerAppModuleTest {

    /** The device's download service: a finished download's file is where its request put it. */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {
        /**
         * Id from the latest enqueue through this shadow, kept static so a test can find the
         * module's request after the call. Every enqueue overwrites it, including a test's own
         * second download.
         */
        static long lastId;

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            return lastId = super.enqueue(request);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Reads the first id from the query's private id array by reflection, because
            // DownloadManager.Query offers no getter for it. A query built without ids has no
            // element 0.
            long id = ReflectionHelpers.<long[]>getField(query, "mIds")[0];
            Uri destination = shadowOf(getRequest(id)).getDestination();
            // One row holds the request's destination both as a plain path and as a URI string, so
            // a caller reading either column sees the file the request named.
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI});
            cursor.addRow(new Object[] {destination.getPath(), destination.toString()});
            return cursor;
        }
    }

    Application app;
    ReactApplicationContext reactContext;
    TrackerAppModule module;
    /**
     * Each call of answer appends only its first argument, so answers lists the results in call
     * order.
     */
    final List<Object> answers = new ArrayList<>();
    final Callback answer = args -> answers.add(args[0]);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = StartExample.launch().get();
        reactContext = StartExample.reactContext(activity);
        // The module is entry 0 of the list the app package creates, and the map tests cast entry
        // 1 of the same list, so reordering the package's modules breaks both casts.
        module = (TrackerAppModule) StartExample.appPackage(activity).createNativeModules(reactContext).get(0);
    }

    /**
     * Sets both network slots, so each test states Wi-Fi and mobile explicitly instead of relying
     * on Robolectric's defaults.
     */
    void networks(NetworkInfo.State wifi, NetworkInfo.State mobile) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
    }

    static NetworkInfo network(int type, String name, NetworkInfo.State state) {
        // Arguments are: no detailed state, the type, subtype 0, available, and the given state.
        // The type name is then set by reflection because this factory takes none.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void constantsDescribeWifiNetworksAndApp() {
        networks(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED);
        Map<String, Object> constants = module.getConstants();
        assertEquals("1.1.21", constants.get("appVersion"));
        assertEquals(17, constants.get("buildNumber"));
        assertEquals("Tracker", constants.get("appName"));
        assertTrue(constants.containsKey("ssid") && constants.containsKey("macAddress"));
        // A connected Wi-Fi is expected to give WifiState true, while the disconnected mobile
        // network is expected to add no MobileState key at all.
        assertEquals(true, constants.get("WifiState"));
        assertFalse(constants.containsKey("MobileState"));
    }

    @Test
    public void netStatusTellsWhetherAnyNetworkIsConnected() {
        networks(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
        // Mobile alone being connected is enough for true; with both disconnected, the second call
        // answers false.
        module.netStatus(answer);
        networks(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        module.netStatus(answer);
        assertEquals(Arrays.<Object>asList(true, false), answers);
    }

    @Test
    public void downloadedUpdateIsOfferedForInstall() {
        // Points the public Download directory at the shadow's external storage so the request's
        // destination resolves to a real path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        module.downloadLatestApp("http://updates.example/tracker.apk", "Tracker");
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(DownloadService.lastId);
        assertEquals("http://updates.example/tracker.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Tracker.apk"));
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertTrue(shadowOf(request).getVisibleInDownloadsUi());

        // Completing the module's own download id and idling the main looper lets its receiver
        // run; the shadow query then reports the .apk file the request named.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadService.lastId));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent is expected to carry a content URI from the app's file provider, with
        // read permission granted to the app that opens it.
        assertEquals("content://com.bravonor.app.fileprovider/download/Tracker.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void completedFileThatIsNoApkIsNotOffered() {
        module.downloadLatestApp("http://updates.example/tracker.apk", "Tracker");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A second download, of a text file, through the same shadow. Only this id completes, so
        // the module sees a finished file that is not an .apk and is expected to start nothing.
        long other = manager.enqueue(new DownloadManager.Request(Uri.parse("http://updates.example/notes.txt"))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "notes.txt"));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checkPackageFindsOnlyInstalledPackages() {
        assertTrue(module.checkPackage("com.bravonor.app"));
        assertFalse(module.checkPackage("com.example.missing"));
        assertFalse(module.checkPackage(""));
        assertFalse(module.checkPackage(null));
    }

    @Test
    public void sendEventReachesJsOnlyWithActiveInstance() {
        StartExample.jsCalls.clear();
        // With the launched activity's module live, the event is expected in StartExample's record
        // of JS calls as a single emit of the name and map.
        TrackerAppModule.sendEvent("trackerMoved", JavaOnlyMap.of("latitude", 39.9));
        assertEquals(Arrays.asList("emit[trackerMoved, {latitude=39.9}]"), StartExample.jsCalls);

        // Building a module on a fresh context with no running React instance is expected to make
        // the next static sendEvent reach nothing, so the record keeps its one call. A null
        // payload is accepted.
        new TrackerAppModule(new ReactApplicationContext(app));
        TrackerAppModule.sendEvent("trackerMoved", null);
        assertEquals(1, StartExample.jsCalls.size());
    }

    @Test
    public void scanWifiAnswersTheNumberOfNetworksFound() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("park", "66:77:88:99:aa:bb", "", -70, 2437)));
        // The answer is checked after idling the main looper, so it may come from work the module
        // posts there; two scan results give 2.
        module.scanWifi(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList(2), answers);
    }
}
