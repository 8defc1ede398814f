/*
 * A stage whose web view loads before it is needed, in two steps. The first viewLoaded call logs
 * load time, hands the stage to its pool and sets preloaded. Later, startLoadWeb supplies
 * arguments and an offline path, resets the timer and calls viewLoaded again. That call exposes
 * the JS interface and, while loaded is false, injects the CSRF meta tag, context and offline web
 * app, then starts the page.
 */
package com.tortarix.mobile.view;

import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.PerformanceLogger;
import com.tortarix.mobile.util.WebViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预加载的Stage，一般需要从StagePool中来获取
 * 当预加载的Stage被取出来以后，需要设置Stage相关参数，才能加载URL
 */
public class PreloadStage extends Stage {
    /**
     * Selects which branch viewLoaded takes; it goes true once, after the pool is notified.
     */
    boolean preloaded = false;
    StagePool stagePool;
    String offlinePath;

    public PreloadStage(JSONObject args, StagePool pool) {
        super(args);

        this.stagePool = pool;
    }

    @Override
    public void viewLoaded() {
        if (preloaded) {
            appView.exposeJsInterface();
            if (!loaded) {
                appendMeta("csrf-token", ApplicationStack.stack().currentAppSession().getCsrf());

                injectContext();

                OfflineAppManager.manager().injectWebAppToPreloadedStage(this, offlinePath);

                initAndStartPage();
            }

        } else {
            long timeused = System.currentTimeMillis() - startAt;
            PerformanceLogger.logWebViewLoadTime("web_preloaded", timeused, path, startAt);
            stagePool.onStageLoaded(this);
            preloaded = true;
        }
    }

    public void startLoadWeb(JSONObject args, String path) {
        this.args = args;

        this.offlinePath = path;

        // Missing keys leave callbackID and context as they were; a value of the wrong type is
        // printed and ignored.
        if (this.args.has("callbackID")) {
            try {
                this.callbackID = this.args.getString("callbackID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.args.has("ctx")) {
            try {
                this.context = this.args.getJSONObject("ctx");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Restarts timing so it measures the real page start, not the preload.
        this.startAt = System.currentTimeMillis();

        WebViewUtil.runJavascript(getAppView(), "window.NstartAt = (new Date()).getTime();");

        // The page is already loaded, so setup is triggered directly here instead of waiting for a
        // load event.
        viewLoaded();
    }
}
