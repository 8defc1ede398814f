package com.tortarix.mobile.view;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.TortarixIceWebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;

/**
 * Makes the WebViews of the stages, each with TortarixIceWebViewClient installed, and keeps them
 * until their stage's activity is destroyed.
 */
public class WebViewManager {
    final List<CordovaWebView> webViews = new ArrayList<CordovaWebView>();

    public WebViewManager() {
    }

    public synchronized CordovaWebView createWebView(Stage stage) {
        CordovaWebView view = new CordovaWebView(Application.app, stage);
        view.getSettings().setDomStorageEnabled(true);
        view.setWebViewClient(new TortarixIceWebViewClient(stage, view));
        this.webViews.add(view);
        return view;
    }

    /** The live WebViews, oldest first. */
    public synchronized List<CordovaWebView> getWebViews() {
        return new ArrayList<CordovaWebView>(this.webViews);
    }

    public synchronized void destroyWebView(CordovaWebView view) {
        this.webViews.remove(view);
        view.destroy();
    }
}
