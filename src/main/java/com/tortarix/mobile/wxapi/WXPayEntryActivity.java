/*
 * Receives WeChat's answer to a pay request through the shared IWXAPI. Each incoming intent, at
 * creation or later, goes to handleIntent, which lets the API dispatch to onReq or onResp. The
 * activity finishes when the API is missing or rejects the intent, and after each request or
 * response. Only a response is passed on, to WeChatPayPlugin.callCallback.
 */
package com.tortarix.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.plugins.WeChatPayPlugin;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Started by WeChat with the answer to a pay request; hands it to WeChatPayPlugin.callCallback
 * and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // With no application, no API instance, or an intent the API does not take, no callback
        // will close the activity, so it closes itself here.
        if (Application.app == null || Application.app.getIwxapi() == null
                || !Application.app.getIwxapi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatPayPlugin.callCallback(resp);
        finish();
    }
}
