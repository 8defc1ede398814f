/*
 * Holds one pending open-URL string and one pending event until a web view is ready, then delivers
 * both. setNewOpenURL and setNewEvent only store values, and injectToWebView consumes and clears
 * them. A second set before injection overwrites the first value, and each stored value is
 * delivered at most once.
 */
package com.tortarix.mobile.open_url;

import android.webkit.WebView;

import com.tortarix.mobile.util.WebViewEventHelper;
import com.tortarix.mobile.util.WebViewUtil;

import org.json.JSONObject;

public class OpenURLManager {
    static OpenURLManager _manager;
    String currentOpenURL;
    String currentEvent;
    JSONObject currentEventMemo;

    public static OpenURLManager manager() {
        if (_manager == null) {
            _manager = new OpenURLManager();
        }
        return _manager;
    }

    private OpenURLManager() {
        this.currentOpenURL = null;
    }

    public void setNewOpenURL(String openURL) {
        this.currentOpenURL = openURL;
    }

    public void setNewEvent(String event, JSONObject memo) {
        this.currentEvent = event;
        this.currentEventMemo = memo;
    }

    public void injectToWebView(WebView view) {
        // Each pending value is cleared after use, so a later call with nothing newly set does
        // nothing.
        if (this.currentOpenURL != null) {
            // the URL is quoted as a JS string literal so it cannot break out of the assignment
            WebViewUtil.runJavascript(view,
                    String.format("window._TortarixOpenURL = %s;",
                    JSONObject.quote(this.currentOpenURL)));
            this.currentOpenURL = null;
        }

        if (this.currentEvent != null) {
            // The event goes to every web view, not only the one passed in.
            WebViewEventHelper.dispatchEventToAllWebViews(this.currentEvent, this.currentEventMemo);
            this.currentEvent = null;
            this.currentEventMemo = null;
        }
    }

}
