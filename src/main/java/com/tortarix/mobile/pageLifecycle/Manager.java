package com.tortarix.mobile.pageLifecycle;

import android.webkit.WebView;

import com.tortarix.mobile.view.Stage;

import org.apache.cordova.CordovaWebView;

/**
 * Page lifecycle: a finished page is reported to the stage that owns its WebView.
 */
public class Manager {
    static Manager _instance;

    public static synchronized Manager instance() {
        if (_instance == null) {
            _instance = new Manager();
        }
        return _instance;
    }

    public void onPageFinished(WebView view, String url) {
        if (view instanceof CordovaWebView) {
            Stage stage = ((CordovaWebView) view).getStage();
            if (stage != null) {
                stage.viewLoaded();
            }
        }
    }
}
