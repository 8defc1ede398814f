/*
 * Checks WeChat payment: the pay action turns one JSON order into a PayReq, signs it and sends it
 * through the application's WeChat API object, which keeps the requests sent. The callback stays
 * open until WXPayEntryActivity is started with WeChat's answer; opening that activity finishes it
 * and fails the callback with the errCode and errStr it carried.
 */
package com.tortarix.mobile.plugins;

import android.app.Activity;
import android.content.Intent;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * WeChat pay: WeChatPayPlugin of a shown stage sends a signed PayReq; WeChat's unpaid
 * answer comes back through WXPayEntryActivity to the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatPayPluginTest {

    @Test
    public void signedPayRequestIsAnsweredUnpaidThroughTheEntryActivity() throws Exception {
        CordovaPlugin plugin = ExternalAppPluginTest.stagePlugin("WeChatPayPlugin");
        // The order's sign field is not a signature: it is appended as key= when the plugin
        // computes its own sign.
        JSONObject order = new JSONObject().put("partner_id", "1900000109").put("prepay_id", "wx2014102720093955")
                .put("package_value", "Sign=WXPay").put("timestamp", "1412000000").put("sign", "k3y");
        CallbackContext cb = new CallbackContext(null, null);
        assertTrue(plugin.execute("pay", new JSONArray().put(order), cb));

        List<?> sent = ((WXAppStandIn) Application.app.getIwxapi()).sent();
        PayReq req = (PayReq) sent.get(sent.size() - 1);
        // appId comes from the app's WeChat setup, not from the order.
        assertEquals("wx_standin_app", req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wx2014102720093955", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("1412000000", req.timeStamp);
        // The nonce is 32 lowercase hex digits, so the expected sign is rebuilt from the value
        // actually sent.
        assertTrue(req.nonceStr.matches("[0-9a-f]{32}"));
        // Sign input: the parameters sorted by name, joined as name=value with &, then &key=; its
        // MD5 over default-charset bytes is printed by %032X as 32 uppercase hex digits,
        // zero-padded.
        String pairs = "appid=wx_standin_app&noncestr=" + req.nonceStr + "&package=Sign=WXPay&partnerid=1900000109"
                + "&prepayid=wx2014102720093955&timestamp=1412000000&key=k3y";
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pairs.getBytes())));
        assertEquals(md5, req.sign);
        // Sending alone does not answer the page; the answer waits for the entry activity.
        assertFalse(cb.isFinished());

        // The next started intent must target WXPayEntryActivity, carrying WeChat's answer to this
        // request.
        Intent answer = Host.nextStarted();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        Activity entry = Host.open(answer).get();
        assertTrue(entry.isFinishing());
        assertFalse(cb.isOk());
        JSONObject err = (JSONObject) cb.getMessage();
        assertEquals(-2, err.getInt("errCode"));
        assertTrue(err.getString("errStr").length() > 0);
    }
}
