package com.tortarix.mobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for stage tests: the WebView engine reporting a page finished, Android opening the
 * StageActivity the app started and handing a finished activity's result back.
 */
public final class StageHost {

    public static void dispatch(String action) throws Exception {
        new PageSupport().processAction(new JSONObject(action));
    }

    /** Waits for a stage's WebView loading url that has not finished yet. */
    public static CordovaWebView loading(String url) {
        CordovaWebView[] found = new CordovaWebView[1];
        assertTrue(url, Host.pumpUntil(() -> {
            for (CordovaWebView v : ApplicationStack.stack().getWebViewManager().getWebViews()) {
                if (url.equals(shadowOf(v).getLastLoadedUrl()) && !v.getStage().loaded) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        }, 5000));
        return found[0];
    }

    /** Reports the page finished through the installed client; returns the JS the page then got. */
    public static List<String> finish(CordovaWebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(view).getLastEvaluatedJavascript();
            if (js != null && (scripts.isEmpty() || !scripts.get(scripts.size() - 1).equals(js))) {
                scripts.add(js);
            }
        }
        return scripts;
    }

    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        assertTrue(Host.pumpUntil(() -> (next[0] = Host.nextStarted()) != null, 5000));
        return next[0];
    }

    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Opens the StageActivity the app asked to start. */
    public static StageActivity openStage() {
        Intent next = nextStarted();
        assertEquals(StageActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<StageActivity> c = Host.open(next);
        controllers.put(c.get(), c);
        return c.get();
    }

    /** The activity comes back to the front. */
    public static void resume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /** Finishes loading url and opens its stage. */
    public static StageActivity openPage(String url) {
        finish(loading(url), url);
        return openStage();
    }

    /** Hands the result the finished child set back to the activity that started it. */
    public static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }
}
