// Stand-in for the Umeng analytics SDK (com.umeng.analytics.AnalyticsConfig): log-only.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsConfig {

    public static void setAppkey(Context context, String appkey) {
        Log.d("AnalyticsConfig", "setAppkey " + appkey);
    }
}
