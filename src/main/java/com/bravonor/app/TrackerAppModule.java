/*
 * Exposes device and network facts to React Native JavaScript, and runs two asynchronous jobs that
 * each finish in a broadcast receiver. getConstants gathers Wi-Fi connection details, which
 * network types are connected, and the app label and version. downloadLatestApp queues an APK
 * download and registers downloadReceiver, which launches the package installer when that download
 * completes. scanWifi stores a callback, registers mWifiScanReceiver and starts a scan; the
 * receiver replies with the number of networks found. The static reactContext, set in the
 * constructor, is what sendEvent uses to emit events to JavaScript.
 */
package com.bravonor.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.squareup.okhttp.MediaType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class TrackerAppModule extends ReactContextBaseJavaModule {

    private final static String DURATION_SHORT_KEY = "SHORT";
    private final static String DURATION_LONG_KEY = "LONG";
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private Set<String> tags;
    private Callback setTagCallback;
    private Callback wifiCallback;
    private Context context;
    private String photoPath;
    public String cameraUserName = "admin";
    public String cameraPassword = "admin";
    public static File rootDirFile;
    /**
     * Static so that sendEvent can reach the bridge without an instance; each new module instance
     * overwrites it in the constructor, and it is null until one has been built.
     */
    static ReactApplicationContext reactContext;
    MainActivity main;
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    /**
     * Single-use receiver: scanWifi sets mWifiManager and wifiCallback before registering it, and
     * it unregisters itself after the first scan-results broadcast, so each scanWifi call answers
     * its callback at most once.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context1, Intent intent) {
            context=context1;

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                List<ScanResult> mScanResults = mWifiManager.getScanResults();
                // Only the count of networks found reaches JavaScript, not the list of results.
                wifiCallback.invoke(mScanResults.size());
                reactContext.unregisterReceiver(this);

            }
        }
    };

    /**
     * Registered by downloadLatestApp. On the first ACTION_DOWNLOAD_COMPLETE it unregisters
     * itself, looks up the finished download by the ID carried in the broadcast, and starts the
     * installer if the file is an APK.
     */
    private BroadcastReceiver downloadReceiver =new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                reactContext.unregisterReceiver(this);

                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                DownloadManager.Query query = new DownloadManager.Query();

                // Filtering by this ID means the cursor can hold at most the one row for that
                // download.
                query.setFilterById(downloadId);

                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                Cursor c = dm.query(query);

                if (c.moveToFirst()) {

                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    int columnUri = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String fileName =c.getString(columnIndex);
                    String localUri=c.getString(columnUri);
                    Log.e("installApk", fileName+" : "+localUri );
                    // Only files whose name ends in .apk start the installer; any other finished
                    // download is just logged.
                    if(fileName!=null&&fileName.endsWith(".apk")){
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                            File dataFile= new File(fileName);
                            Uri inboundUri = FileProvider.getUriForFile(context, "com.bravonor.app.fileprovider", dataFile);
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK is required because startActivity is called from a
                            // receiver's context rather than from an Activity.
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            install.setDataAndType(inboundUri, "application/vnd.android.package-archive");
                            context.startActivity(install);

                        }else{
                            // Before N, DownloadManager's own URI for the finished file is passed
                            // straight to the installer.
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            Uri downloadFileUri = dm.getUriForDownloadedFile(downloadId);
                            install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(install);
                        }


                    }
                }

                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }

    };

    /**
     * getCurrentActivity can return null when the module is built, and in that case main stays
     * null.
     */
    public TrackerAppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.main= (MainActivity) getCurrentActivity();
    }

    public Activity getActivity() {
        return getCurrentActivity();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "TrackerAppModule";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Activity currentActivity = getCurrentActivity();
        Map<String, Object> constants = new HashMap<>();
        try {
            mWifiManager = (WifiManager) this.reactContext.getSystemService(Context.WIFI_SERVICE);
            mWifiInfo = mWifiManager.getConnectionInfo();
            constants.put("wifiInfo", mWifiInfo.toString());
            constants.put("bSSID",mWifiInfo.getBSSID() );
            constants.put("ssid", mWifiInfo.getSSID());
            // getIpAddress returns the IPv4 address packed into an int, not as a dotted string.
            constants.put("inetAddress", mWifiInfo.getIpAddress());
            constants.put("macAddress", mWifiInfo.getMacAddress());

            // Check if Tablet is connected to a network

            ConnectivityManager conMan = (ConnectivityManager) this.reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfos = conMan.getAllNetworkInfo();

            // WifiState and MobileState are put only when true. When a network is down, JavaScript
            // sees the key missing rather than set to false.
            for (NetworkInfo net:netInfos) {
                String type = net.getTypeName();
                if (type.equalsIgnoreCase("WIFI")) {
                    if (net.isConnected()) {
                        constants.put("WifiState", true);
                    }
                }
                if (type.equalsIgnoreCase("MOBILE")) {
                    if (net.isConnected()) {
                        constants.put("MobileState", true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PackageManager pk = this.reactContext.getPackageManager();
        String name = this.reactContext.getPackageName();
        // The defaults are put first, so every key exists even if the package lookup below throws;
        // buildVersion is never overwritten and keeps its default.
        constants.put("appVersion", "not available");
        constants.put("appName",getApplicationName(this.reactContext));
        constants.put("buildVersion", "not available");
        constants.put("buildNumber", 0);
        PackageInfo pi;
        try {
            pi = pk.getPackageInfo(name, 0);
            constants.put("appVersion", pi.versionName);
            constants.put("buildNumber", pi.versionCode);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Context context = getReactApplicationContext();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For API level 17 or greater, getRealMetrics() provides the absolute
        // physical size of the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && currentActivity != null) {
            Display display =  currentActivity.getWindowManager().getDefaultDisplay();
            try {
                // getRealMetrics is looked up by reflection and fills dm in place; any reflection
                // failure is ignored and dm keeps the regular metrics.
                Method method = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
            } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException ignored) {

            }
        }

        return constants;
    }

    /**
     * get App name
     * @param context
     * @return
     */
    public static String getApplicationName(Context context) {
        // Resolves the manifest's application label through PackageManager, so a label given as a
        // string resource comes back as its text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }



    @ReactMethod
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void downloadLatestApp(String update_url,String appName) {
        Toast.makeText(reactContext,"下载。。。"+update_url,Toast.LENGTH_SHORT).show();

        DownloadManager dManager=(DownloadManager) this.reactContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(update_url);
        DownloadManager.Request request=new DownloadManager.Request(uri);
        // 下载的文件只能在wifi下进行
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS ,appName+".apk");
        request.setDescription(appName+"新版本下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        // 设置为可被媒体扫描器找到
        request.allowScanningByMediaScanner();
        // 设置为可见和可管理
        request.setVisibleInDownloadsUi(true);

        dManager.enqueue(request);

        // downloadReceiver unregisters itself on the first completion broadcast, so each call has
        // to register it again.
        reactContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }




    @ReactMethod
    public void scanWifi(Callback callback) {
        wifiCallback = callback;
        mWifiManager = (WifiManager) this.reactContext.getSystemService(Context.WIFI_SERVICE);
        reactContext.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();
    }

    @ReactMethod
    public void netStatus(Callback successCallback) {
        ConnectivityManager conMan = (ConnectivityManager) this.reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        //wifi
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
        //mobile
        NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mobile = null;
        if(networkInfo != null){
            mobile = networkInfo.getState();
        }
        if (wifi == NetworkInfo.State.CONNECTED || (mobile != null && mobile == NetworkInfo.State.CONNECTED)) {
            successCallback.invoke(true);
        }else{
            successCallback.invoke(false);
        }
    }

    /**
     * 检查App是否安装.
     *
     * @param packagename App包名
     * @return true:已安装, false：未安装
     */
    public boolean checkPackage(String packagename) {
        Context context = this.getReactApplicationContext().getApplicationContext();
        if (packagename == null || "".equals(packagename))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * The event is dropped without notice if no module instance has set reactContext yet, or if
     * the JavaScript instance is not active. Listeners subscribe through DeviceEventEmitter under
     * eventName.
     */
    public static void sendEvent(String eventName,@Nullable WritableMap params) {
            if(reactContext!=null) {
                if (reactContext.hasActiveCatalystInstance()) {
                    reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(eventName, params);
                }
            }
    }

}
