package com.tortarix.mobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.open_url.OpenURLManager;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.preload.PreloadManager;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.util.PerformanceLogger;
import com.tortarix.mobile.util.WebViewUtil;
import com.tortarix.mobile.widget.JApplication;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * One web page of the app: its CordovaWebView loads args "path" from the current session's host.
 * When the page has finished (viewLoaded) the CSRF meta, the context and the pending open URL and
 * preload data are injected and the stage joins ApplicationStack, which shows it in a StageActivity.
 */
public class Stage implements IStage, CordovaInterface {
    public static final int RESULT_WITH_SIMPLE_RESET = 101;
    public static final int RESULT_WITH_REBOOT = 102;
    public static final int RESULT_WITH_RESET = 103;
    public static final int RESULT_WITH_EXIT = 104;
    public static final int RESULT_WITH_ACTION = 105;

    CordovaWebView appView;
    boolean loaded = false;
    long startAt;
    String path;
    JSONObject args;
    String callbackID;
    JSONObject context;
    AppSession appSession;
    StageActivity activity;
    PackageHelper packageHelper;

    public Stage(JSONObject args) {
        this.args = args;
        this.path = args.optString("path", null);
        this.callbackID = args.optString("callbackID", null);
        this.context = args.optJSONObject("ctx");
        this.startAt = System.currentTimeMillis();
        this.packageHelper = new PackageHelper(JApplication.globalContext());
        this.appView = ApplicationStack.stack().getWebViewManager().createWebView(this);
        // Android gives a page the bridge only from the next load on, so it goes in before any.
        this.appView.exposeJsInterface();
    }

    /**
     * Loads the page; viewLoaded follows when the WebView reports it finished.
     */
    public void startLoadingPage() {
        this.startAt = System.currentTimeMillis();
        this.appView.loadUrl(getAppSession().getURL(this.path));
    }

    /**
     * Loads html.template as an empty page of the current session's host, for a stage a page is
     * injected into later.
     */
    void startLoadingTemplate(String template) {
        this.startAt = System.currentTimeMillis();
        String base = null;
        try {
            base = ApplicationStack.stack().currentAppSession().getURL("/");
        } catch (IndexOutOfBoundsException e) {
            Log.e("Stage", "No session yet, template loads without a host");
        }
        this.appView.loadDataWithBaseURL(base, template, "text/html", "utf-8", null);
    }

    /**
     * The session the stage was opened in: the current one when the stage is first asked.
     */
    public AppSession getAppSession() {
        if (this.appSession == null) {
            this.appSession = ApplicationStack.stack().currentAppSession();
        }
        return this.appSession;
    }

    public CordovaWebView getAppView() {
        return this.appView;
    }

    /**
     * Called once the page has finished loading; only the first call injects and starts it.
     */
    public void viewLoaded() {
        if (this.loaded) {
            return;
        }
        appendMeta("csrf-token", getAppSession().getCsrf());
        injectContext();
        initAndStartPage();
    }

    public void appendMeta(String name, String content) {
        WebViewUtil.runJavascript(this.appView, String.format(
                "(function(){var m=document.createElement('meta');m.name=%s;m.content=%s;document.head.appendChild(m);})();",
                JSONObject.quote(name), JSONObject.quote(content == null ? "" : content)));
    }

    /**
     * Gives the page its args ctx and callbackID as window._TortarixContext and
     * window._TortarixCallbackID.
     */
    public void injectContext() {
        WebViewUtil.runJavascript(this.appView, String.format(
                "window._TortarixContext = %s;window._TortarixCallbackID = %s;",
                this.context == null ? "{}" : this.context.toString(),
                this.callbackID == null ? "null" : JSONObject.quote(this.callbackID)));
    }

    /**
     * Hands the page the pending open URL and the preload data, dismisses the progress shown for
     * it and puts the stage on the stack, which shows it.
     */
    public void initAndStartPage() {
        OpenURLManager.manager().injectToWebView(this.appView);
        PreloadManager.manager().injectToWebView(this.appView);
        this.loaded = true;
        PerformanceLogger.logWebViewLoadTime("web", System.currentTimeMillis() - this.startAt, this.path, this.startAt);
        ApplicationStack.stack().getCurrentProgressDialogSupport().dismissProgressDialog();
        ApplicationStack.stack().onStageLoaded(this);
    }

    void attachActivity(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activity.startActivityForResult(command, intent, requestCode);
    }

    /**
     * The stage shows in the StageActivity started with its index, request code 1, from this stage's
     * activity (from the launcher while that activity is not there yet).
     */
    @Override
    public void startStageAtIndex(int pos) {
        Activity from = this.activity != null ? this.activity : Application.app;
        Intent intent = new Intent(from, StageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("stage_index", pos);
        intent.putExtras(bundle);
        from.startActivityForResult(intent, 1);
    }

    @Override
    public PackageHelper getPackageHelper() {
        return this.packageHelper;
    }

    /**
     * Until its activity exists, the stage's dialogs come from the Application.
     */
    @Override
    public ProgressDialogSupport getStageActivity() {
        return this.activity != null ? this.activity : Application.app;
    }

    @Override
    public void realFinish() {
        if (this.activity != null) {
            this.activity.finish();
        }
    }

    @Override
    public void finishStage() {
        ApplicationStack.stack().removeStageFromStack(this);
        realFinish();
    }

    @Override
    public void finishWithBundle(int resultCode, Bundle bundle) {
        this.activity.setResult(resultCode, new Intent().putExtras(bundle));
        finishStage();
    }

    /**
     * Finishes with RESULT_WITH_REBOOT; the stages below pass it on to the Application.
     */
    @Override
    public void processReboot() {
        this.activity.setResult(RESULT_WITH_REBOOT);
        finishStage();
    }
}
