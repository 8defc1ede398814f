/*
 * Opens a page described by the JSON arguments: process shows a loading indicator, then runOnMain
 * runs through the application's main handler and picks one of three routes for the "path"
 * argument. A native app is started when NativeAppManager supports the arguments. Otherwise, when
 * offline mode is enabled and not in development, the choice waits for OfflineAppManager to
 * initialize, and offline paths get a preloaded stage from StagePool. Every other case builds a
 * fresh Stage. Failures inside runOnMain are printed and reRun is handed to the background
 * Processor.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.native_support.NativeAppManager;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.view.PreloadStage;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.view.StagePool;
import com.tortarix.mobile.widget.JApplication;

import org.json.JSONObject;

public class WebProcessor extends ActionProcessor {

    public WebProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        showProgress(packageHelper.stringText("app_loading"));

        // runOnMain is posted to the handler from getMainHandler rather than called directly, so
        // stage creation and native launches happen on that handler's thread whatever thread
        // process is called from.
        JApplication.globalApplication().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnMain();
                } catch (Exception e) {
                    e.printStackTrace();
                    // reRun is submitted to the background Processor, not back to the main
                    // handler, so it runs off the thread that just failed.
                    Processor.getProcessor().execute(new Runnable() {
                        @Override
                        public void run() {
                           reRun();
                        }
                    });
                }
            }
        });
    }

    public void runOnMain() throws Exception {
        // getString throws JSONException when "path" is missing, and that exception lands in the
        // catch in process.
        final String path = args.getString("path");
        if (NativeAppManager.manager().isNativeAppSupport(args)) {
            NativeAppManager.manager().startNativeApp(path, args);
        } else if (OfflineAppManager.manager().isEnable() && !OfflineAppManager.manager().isDevelopment()) {
            // isOffline is only asked inside this callback, after OfflineAppManager reports it has
            // initialized, so the offline check never runs against an uninitialized manager.
            OfflineAppManager.manager().callAfterInitialize(new Runnable() {
                @Override
                public void run() {
                    if (OfflineAppManager.manager().isOffline(path)) {
                        // t1 is taken before the stage is requested, so the PreLoadedWebCast
                        // report can carry the time spent waiting for a preloaded stage.
                        final long t1 = System.currentTimeMillis();
                        JApplication.globalApplication().reportFrom("StartLoadWeb");
                        StagePool.stagePool().getPreloadStage(new StagePool.StageCallback() {
                            @Override
                            public void onStageReady(PreloadStage stage) {
                                JApplication.globalApplication().reportFrom("PreLoadedWebCast", t1);
                                JApplication.globalApplication().reportFrom("PreLoadedWebFromStart");
                                stage.startLoadWeb(args, path);
                            }
                        });
                    } else {
                        new Stage(args).startLoadingPage();
                    }
                }
            });
        } else {
            new Stage(args).startLoadingPage();
        }
    }

    @Override
    public void reRun() {}
}
