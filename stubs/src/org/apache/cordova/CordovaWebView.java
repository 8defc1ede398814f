// Stand-in for Apache Cordova 3.x org.apache.cordova.CordovaWebView (a WebView in 3.x), with the
// members this app calls, including its own getStage() and a reachable exposeJsInterface().
package org.apache.cordova;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tortarix.mobile.view.Stage;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;

/**
 * The WebView of one stage. Its JS bridge ({@code _cordovaNative.exec}) calls the plugins that
 * config.xml names, one instance per plugin per view, with the stage as their CordovaInterface.
 */
public class CordovaWebView extends WebView {
    private final Stage stage;
    private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
    private boolean exposed;

    public CordovaWebView(Context context, Stage stage) {
        super(context);
        this.stage = stage;
        getSettings().setJavaScriptEnabled(true);
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Adds the JS bridge once.
     */
    public void exposeJsInterface() {
        if (exposed) {
            return;
        }
        exposed = true;
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String exec(String service, String action, String callbackId, String arguments) {
                return CordovaWebView.this.exec(service, action, callbackId, arguments);
            }
        }, "_cordovaNative");
    }

    /**
     * Runs one plugin call as the bridge does; answers "" or an error text.
     */
    public String exec(String service, String action, String callbackId, String arguments) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        try {
            CordovaPlugin plugin = getPlugin(service);
            if (plugin == null) {
                callbackContext.error("Class not found");
                return "";
            }
            if (!plugin.execute(action, new JSONArray(arguments), callbackContext)) {
                callbackContext.error("Invalid action");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error");
        } catch (Exception e) {
            LOG.e("CordovaWebView", "Uncaught exception from plugin " + service + ": " + e);
            return e.toString();
        }
        return "";
    }

    public synchronized CordovaPlugin getPlugin(String service) throws Exception {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            String className = Config.getPluginClass(service);
            if (className == null) {
                return null;
            }
            plugin = (CordovaPlugin) Class.forName(className).newInstance();
            plugin.initialize(stage, this);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /**
     * Runs JS in the page on the view's thread.
     */
    public void sendJavascript(final String js) {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }
}
