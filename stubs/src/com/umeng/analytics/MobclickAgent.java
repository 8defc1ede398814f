// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): log-only.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Each method only writes a debug log, whereas Umeng's SDK records sessions and uploads them.
 */
public class MobclickAgent {

    public static void updateOnlineConfig(Context context) {
        Log.d("MobclickAgent", "updateOnlineConfig");
    }

    public static void onResume(Context context) {
        Log.d("MobclickAgent", "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d("MobclickAgent", "onPause " + context.getClass().getSimpleName());
    }

    public static void reportError(Context context, String error) {
        Log.d("MobclickAgent", "reportError " + error);
    }
}
