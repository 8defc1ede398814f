/*
 * Routes each resource request from the web view to a local source before falling back to
 * Cordova's default handling. Requests are checked in a fixed order: intent links, URLs that
 * cannot be parsed, the internal content host, the app info JSON, content access URLs, the
 * per-stage cache and finally the offline app manager. The first branch that matches decides the
 * response. Finished pages are also reported to the page lifecycle manager.
 */
package com.tortarix.mobile;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.pageLifecycle.Manager;
import com.tortarix.mobile.plugins.NebulaApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.LOG;
import org.json.JSONException;

public class TortarixIceWebViewClient extends IceCreamCordovaWebViewClient {
 public static String TAG = "TortarixIceWebViewClientConsole";
    /**
     * Set only by the two-argument constructor; it stays null when the client is built from
     * cordova alone.
     */
    public  WebView webView;
    public TortarixIceWebViewClient(CordovaInterface cordova) {
        super(cordova);
    }
    public TortarixIceWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
        webView = view;
    }



    public WebView getWebView(){
        return webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LOG.e(TAG, "pageFinished: " + url);

        // The page lifecycle manager is told only after Cordova has done its own handling.
        Manager.instance().onPageFinished(view,url);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        LOG.e(TAG, "pageStart: " + url);
        WebResourceResponse resp;
        if (url.startsWith("intent://")) {
            resp = super.shouldInterceptRequest(view, url);
        } else {
            URI uri = null;
            try {
                URL u = new URL(url);
                // Rebuilding the URI from protocol, authority and path drops the query and
                // fragment, so the checks below see only the path. A URL Java cannot parse leaves
                // uri null, and Cordova then handles the request.
                uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), null, null);
            } catch (MalformedURLException | URISyntaxException e) {
                e.printStackTrace();
            }

            if (uri == null) {
                resp = super.shouldInterceptRequest(view, url);
            } else {
                Log.d(TAG, url);
                if (uri.getAuthority() != null && uri.getAuthority().equals("__tortarix_content")) {
                    String[] strs = uri.getPath().split("/");
                    String urid = strs[strs.length-1];
                    resp = ContentNode.app().loadToWeb(urid);
                } else if (uri.getPath() != null && uri.getPath().equals("/android/current_app.json")) {
                    try {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("json");
                        String json = new NebulaApp().info().toString();
                        InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
                        resp = new WebResourceResponse(mimeType, "utf-8", is);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resp = super.shouldInterceptRequest(view, url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        resp = super.shouldInterceptRequest(view, url);
                    }
                } else if (ContentNode.app().isContentAccessURL(url)) {
                    WebResourceResponse resourceResponse = ContentNode.app().prepareURL(url);
                    // When prepareURL gives null, Cordova handles the request.
                    if (resourceResponse == null ) {
                        resp = super.shouldInterceptRequest(view, url);
                    } else {
                        resp = resourceResponse;
                    }
                } else if(shouldLoadFromCache(view,url)){
                    // The cast holds because shouldLoadFromCache returns false for any other view
                    // type.
                    CordovaWebView cordovaWebView = (CordovaWebView) view;
                    resp = cordovaWebView.getStage().getAppSession().cacheManager.webResp(url);
                } else {
                    // The offline app is the last local source; a null from it falls through to
                    // Cordova.
                    WebResourceResponse resp2 = OfflineAppManager.manager().shouldInterceptRequest(view,url);
                    if (resp2 != null) {
                        resp = resp2;
                    } else {
                        resp = super.shouldInterceptRequest(view, url);
                    }

                }

            }
        }

        return resp;

    }

    /**
     * Asks the cache manager of the view's stage session; views that are not CordovaWebView never
     * use the cache.
     */
    private boolean shouldLoadFromCache(WebView view,String url) {
        boolean shouldCache = false;
        if (CordovaWebView.class.isInstance(view)) {
            CordovaWebView cordovaWebView = (CordovaWebView) view;
            shouldCache = cordovaWebView.getStage().getAppSession().cacheManager.shouldLoadFromCache(cordovaWebView, url);
        }
        return  shouldCache;
    }
}
