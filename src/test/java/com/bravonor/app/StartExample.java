package com.bravonor.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as Android and the JS bridge would (README). The JS bundle is not part of this
 * code, so React Native's JS engine failing on its own thread is expected here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Launches MainActivity with the application from the manifest, as a device gives it. */
    static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        File apk = new File(app.getFilesDir(), "base.apk");
        new ZipOutputStream(new FileOutputStream(apk)).close();
        info.sourceDir = apk.getPath();
        info.nativeLibraryDir = app.getFilesDir().getPath();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The app's modules, made from its ReactNativeHost's packages for a context whose activity is current. */
    @SuppressWarnings("unchecked")
    static List<NativeModule> modules(MainActivity activity) throws Exception {
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        Method getPackages = host.getClass().getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplication());
        reactContext.onHostResume(activity);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof TrackerPackage) {
                return reactPackage.createNativeModules(reactContext);
            }
        }
        throw new IllegalStateException("the app's package is not registered");
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        for (NativeModule nativeModule : modules(activity)) {
            BaseJavaModule module = (BaseJavaModule) nativeModule;
            System.out.println(module.getName() + " methods: " + module.getMethods().keySet());
            if (module instanceof TrackerAppModule) {
                ((TrackerAppModule) module).netStatus(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        System.out.println("netStatus: " + args[0]);
                    }
                });
            } else {
                System.out.println(module.getName() + " constants: " + module.getConstants());
            }
        }
    }
}
