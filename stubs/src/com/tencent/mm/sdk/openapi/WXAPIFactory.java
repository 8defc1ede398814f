// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.openapi.WXAPIFactory: makes the IWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Makes the app's link to the WeChat app (here the WeChat stand-in, WXAppStandIn).
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAppStandIn(context, appId);
    }
}
