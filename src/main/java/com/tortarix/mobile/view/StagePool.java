package com.tortarix.mobile.view;

import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.widget.JApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps one PreloadStage with html.template already loaded, so an offline page can be put into it
 * without waiting for a WebView. Each stage handed out is replaced by a new one.
 */
public class StagePool {
    public interface StageCallback {
        public void onStageReady(PreloadStage stage);
    }

    public static StagePool _pool;

    ArrayList<PreloadStage> readyStages = new ArrayList<>();
    ArrayList<StageCallback> waiting = new ArrayList<>();

    public static synchronized StagePool stagePool() {
        if (_pool == null) {
            _pool = new StagePool();
            _pool.preload();
        }
        return _pool;
    }

    /**
     * Starts loading a new stage on the main thread.
     */
    void preload() {
        JApplication.globalApplication().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                new PreloadStage(new JSONObject(), StagePool.this)
                        .startLoadingTemplate(InfoLoader.infoLoader().getHtmlTemplate());
            }
        });
    }

    /**
     * Hands a loaded stage to the callback now, or as soon as one has loaded.
     */
    public void getPreloadStage(StageCallback callback) {
        PreloadStage stage = null;
        synchronized (this) {
            if (this.readyStages.isEmpty()) {
                this.waiting.add(callback);
            } else {
                stage = this.readyStages.remove(0);
            }
        }
        if (stage != null) {
            hand(stage, callback);
        }
    }

    public void onStageLoaded(PreloadStage stage) {
        StageCallback callback = null;
        synchronized (this) {
            if (this.waiting.isEmpty()) {
                this.readyStages.add(stage);
            } else {
                callback = this.waiting.remove(0);
            }
        }
        if (callback != null) {
            hand(stage, callback);
        }
    }

    /**
     * Posted, so that a stage reporting itself loaded has finished doing so before it is used.
     */
    void hand(final PreloadStage stage, final StageCallback callback) {
        preload();
        JApplication.globalApplication().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onStageReady(stage);
            }
        });
    }
}
