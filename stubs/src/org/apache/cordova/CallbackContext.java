// Stand-in for Apache Cordova 3.x org.apache.cordova.CallbackContext (only the members this app calls).
package org.apache.cordova;

import org.json.JSONObject;

/**
 * The answer channel of one JS call. The first answer finishes the call; it is kept (readable by the
 * host) and, when the call came from a page, handed back to that page's cordova.callbackFromNative.
 */
public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;
    private volatile boolean finished;
    private volatile boolean ok;
    private volatile Object message;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public boolean isFinished() {
        return finished;
    }

    /** True when the answer was a success. */
    public boolean isOk() {
        return ok;
    }

    /** The answered value: null, a String or a JSONObject. */
    public Object getMessage() {
        return message;
    }

    public void success() {
        send(true, null);
    }

    public void success(String message) {
        send(true, message);
    }

    public void success(JSONObject message) {
        send(true, message);
    }

    public void error(String message) {
        send(false, message);
    }

    public void error(JSONObject message) {
        send(false, message);
    }

    private synchronized void send(boolean ok, Object message) {
        if (finished) {
            LOG.e("CallbackContext", "Attempted to send a second callback for ID: " + callbackId);
            return;
        }
        this.ok = ok;
        this.message = message;
        this.finished = true;
        if (webView != null && callbackId != null) {
            String arg = message == null ? "" : message instanceof String ? JSONObject.quote((String) message) : message.toString();
            webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + ok
                    + "," + (ok ? 1 : 9) + ",[" + arg + "],false);");
        }
    }
}
