// Stand-in for Apache Cordova 3.x org.apache.cordova.IceCreamCordovaWebViewClient (only the members
// this app calls).
package org.apache.cordova;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Cordova's WebViewClient: http(s) requests to origins that config.xml does not allow get an empty
 * answer; all else is left to the WebView.
 */
public class IceCreamCordovaWebViewClient extends WebViewClient {
    protected CordovaInterface cordova;
    protected CordovaWebView appView;

    public IceCreamCordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if ((url.startsWith("http://") || url.startsWith("https://")) && !Config.isUrlWhiteListed(url)) {
            return new WebResourceResponse("text/plain", "UTF-8", null);
        }
        return null;
    }
}
