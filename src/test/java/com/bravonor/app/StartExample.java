package com.bravonor.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as Android and the JS bridge would (README). The JS bundle is not part of this
 * code, so React Native's JS engine failing on its own thread is expected here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Launches MainActivity with the application from the manifest, as a device gives it. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        File apk = new File(app.getFilesDir(), "base.apk");
        new ZipOutputStream(new FileOutputStream(apk)).close();
        info.sourceDir = apk.getPath();
        info.nativeLibraryDir = app.getFilesDir().getPath();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The app's own package, as its ReactNativeHost hands it to React Native. */
    @SuppressWarnings("unchecked")
    public static TrackerPackage appPackage(MainActivity activity) throws Exception {
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        Method getPackages = host.getClass().getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof TrackerPackage) {
                return (TrackerPackage) reactPackage;
            }
        }
        throw new IllegalStateException("the app's package is not registered");
    }

    /**
     * A React context whose current activity is the given one, joined to a stand-in for the JS
     * side's instance (the host's part): it answers nothing and records the JS module calls in jsCalls.
     * SoLoader's test mode lets the bridge's classes load without React Native's native library.
     */
    public static ReactApplicationContext reactContext(MainActivity activity) {
        SoLoader.setInTestMode();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplication());
        reactContext.initializeWithInstance((CatalystInstance) jsSide(CatalystInstance.class));
        reactContext.onHostResume(activity);
        return reactContext;
    }

    public static final List<String> jsCalls = new ArrayList<>();

    static Object jsSide(final Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (JavaScriptModule.class.isAssignableFrom(type)) {
                jsCalls.add(method.getName() + Arrays.toString(args));
            }
            Class<?> returns = method.getName().equals("getJSModule") ? (Class<?>) args[args.length - 1] : method.getReturnType();
            return returns.isInterface() ? jsSide(returns) : returns == boolean.class ? false : null;
        });
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        for (NativeModule nativeModule : appPackage(activity).createNativeModules(reactContext(activity))) {
            BaseJavaModule module = (BaseJavaModule) nativeModule;
            System.out.println(module.getName() + " methods: " + module.getMethods().keySet());
            if (module instanceof TrackerAppModule) {
                ((TrackerAppModule) module).netStatus(args -> System.out.println("netStatus: " + args[0]));
            } else {
                System.out.println(module.getName() + " constants: " + module.getConstants());
            }
        }
    }
}
