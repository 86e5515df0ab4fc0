/*
 * Hosts the React Native screen that renders the JS component "Tracker". On creation it registers
 * a CrashHandler with this activity, starts JPush, logs, and asks for fine location access if it
 * is not yet granted. Pause and resume are passed on to JPush after the superclass handles them.
 * installApk hands a downloaded package URI to whichever app views APK files.
 */
package com.bravonor.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.ReactActivity;
import com.fenralin.tracker.CrashHandler;

public class MainActivity extends ReactActivity   {


    @Override
    protected String getMainComponentName() {
        // React Native looks up the JS component registered under this exact name, so it must
        // match the registration on the JS side.
        return "Tracker";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);
        JPushInterface.init(this);
        Log.i("MainActivity","onCreate executed!");

        // Permission is checked after the crash handler and JPush are set up, so a refused prompt
        // does not delay them.
        checkPermission();

    }

    private void checkPermission(){
        int  hasFinePermission= ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if ( hasFinePermission!= PackageManager.PERMISSION_GRANTED ) {
            // The prompt is asynchronous and its answer arrives later tagged with request code 1;
            // onCreate carries on without waiting.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // JPush is called after the superclass so its pause and resume calls stay paired with the
        // activity's own lifecycle.
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    public void installApk(Uri downloadFileUri){
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
        // NEW_TASK lets the installer open in its own task rather than on top of this activity's
        // stack.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
