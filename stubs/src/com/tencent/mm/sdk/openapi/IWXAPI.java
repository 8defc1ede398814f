// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.openapi.IWXAPI: the app's link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's link to the WeChat app, made by WXAPIFactory.
 */
public interface IWXAPI {

    /** Registers the app id with WeChat; true when registered. */
    boolean registerApp(String appId);

    /** Hands a request to WeChat; true when WeChat took it. */
    boolean sendReq(BaseReq req);

    /** Passes WeChat's answer carried by intent to handler; false when intent carries none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
