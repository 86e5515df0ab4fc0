package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push client, which no reachable registry serves: it keeps only whether
 * push was initialised and is resumed.
 */
public class JPushInterface {

    private static boolean initialised;
    private static boolean resumed;

    public static void init(Context context) {
        initialised = true;
    }

    public static void onResume(Context context) {
        resumed = true;
    }

    public static void onPause(Context context) {
        resumed = false;
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static boolean isResumed() {
        return resumed;
    }
}
