/*
 * Starts loading the index page in a launched app and calls the stage's WebViewClient directly.
 * The current_app.json path, even with a query string, gets a generated JSON answer naming the
 * package and the session. Ordinary pages return null so that the WebView fetches them itself.
 */
package com.tortarix.mobile;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.tortarix.mobile.view.StageHost;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Requests of a stage's page, answered through the client the stage installed.
 */
@RunWith(RobolectricTestRunner.class)
public class TortarixIceWebViewClientTest {

    @Test
    public void currentAppJsonIsAnsweredAndOtherURLsFallThrough() throws Exception {
        Host.launch(null);
        CordovaWebView view = StageHost.loading(Backend.HOST + "/index.html");
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse info = client.shouldInterceptRequest(view, Backend.HOST + "/android/current_app.json?t=1");
        JSONObject json = new JSONObject(IOUtils.toString(info.getData(), "utf-8"));
        assertEquals("com.tortarix.mobile", json.getString("package"));
        assertEquals("main", json.getString("session"));
        assertNull(client.shouldInterceptRequest(view, Backend.HOST + "/index.html"));
        // A raw path with a space and non-ASCII characters must also fall through rather than
        // fail.
        assertNull(client.shouldInterceptRequest(view, Backend.HOST + "/a b/商品.html"));
    }
}
