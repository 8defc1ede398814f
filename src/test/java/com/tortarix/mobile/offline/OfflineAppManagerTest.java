/*
 * Tests OfflineAppManager with the "offline" config from info.json: the launcher fetches the
 * package, pages under the configured path open in preloaded stages, and their files are served
 * from the stored copy. The manager and StagePool are static singletons, so they are cleared
 * before and after each test. launchWith sets a config that maps the path /shop to a package URL
 * on the test backend, then launches and waits for the start page. Backend request logs, the
 * preloaded web view's evaluated scripts and WebViewClient.shouldInterceptRequest show where each
 * file came from.
 */
package com.tortarix.mobile.offline;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.PreloadStage;
import com.tortarix.mobile.view.StagePool;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import devhost.Backend;
import devhost.Host;

import static com.tortarix.mobile.view.StageHost.dispatch;
import static com.tortarix.mobile.view.StageHost.loading;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline web apps as info.json's "offline" object sets them up: fetched by the launcher, pages put
 * into preloaded stages and files served from the stored copy; other paths, development mode and
 * an unfetchable package stay online.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineAppManagerTest {
    /**
     * The start page; loading() returns its web view once loaded.
     */
    static final String INDEX = Backend.HOST + "/index.html";

    @Before
    public void fresh() {
        // Cleared so each test builds a new manager and pool from its own config.
        OfflineAppManager._manager = null;
        StagePool._pool = null;
    }

    @After
    public void noOffline() {
        // Cleared again so later tests elsewhere do not inherit this offline config.
        OfflineAppManager._manager = null;
        StagePool._pool = null;
    }

    /** Sets the config as InfoLoader would from info.json, then starts the launcher. */
    static void launchWith(String pkg) throws Exception {
        // org.json accepts single quotes; pkg is appended to the backend host to form the package
        // URL.
        OfflineAppManager.manager().setConfig(new JSONObject(
                "{'shop':{'path':'/shop','package':'" + Backend.HOST + pkg + "'}}"));
        Host.launch(null);
        // The start page waits in callAfterInitialize, so its stage shows the loading is over.
        loading(INDEX);
    }

    static String body(WebResourceResponse resp) throws Exception {
        return IOUtils.toString(resp.getData(), "utf-8");
    }

    /** Runs main-looper tasks one by one until view is given JS containing part; returns that JS. */
    static String scriptWith(CordovaWebView view, String part) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is wall-clock time, five seconds, and not looper time.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                // When the looper is idle, a short real sleep gives background work time to post
                // tasks.
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // Only the last evaluated script is seen, checked after each task; null is returned at
            // the deadline.
            String js = shadowOf(view).getLastEvaluatedJavascript();
            if (js != null && js.contains(part)) {
                return js;
            }
        }
        return null;
    }

    @Test
    public void launcherLoadsAppAndItsPageIsServedFromStoredCopy() throws Exception {
        // The backend's log is read first, so only this launch's fetch is counted.
        int fetches = Host.backend().requestsTo("/offline/shop.zip").size();
        launchWith("/offline/shop.zip");
        assertEquals(fetches + 1, Host.backend().requestsTo("/offline/shop.zip").size());
        // A query string does not stop a path under /shop from being offline.
        assertTrue(OfflineAppManager.manager().isOffline("/shop/index.html?from=menu"));
        CordovaWebView[] pre = new CordovaWebView[1];
        // Waits for a web view on a PreloadStage that has been given HTML with a base URL.
        assertTrue(Host.pumpUntil(() -> {
            for (CordovaWebView v : ApplicationStack.stack().getWebViewManager().getWebViews()) {
                if (v.getStage() instanceof PreloadStage) {
                    pre[0] = v;
                }
            }
            return pre[0] != null && shadowOf(pre[0]).getLastLoadDataWithBaseURL() != null;
        }, 5000));
        WebViewClient client = shadowOf(pre[0]).getWebViewClient();
        // The page load is reported finished by hand, with the host root as the URL.
        client.onPageFinished(pre[0], Backend.HOST + "/");

        dispatch("{'action':'web','args':{'path':'/shop/index.html'}}");
        // The preloaded view gets a script that parses the stored page, with its text and the
        // quoted online URL, and its stage then becomes the top stage.
        String js = scriptWith(pre[0], "DOMParser");
        assertNotNull(js);
        assertTrue(js.contains("Shop (offline copy)"));
        assertTrue(js.contains(JSONObject.quote(Backend.HOST + "/shop/index.html")));
        assertTrue(Host.pumpUntil(() -> ApplicationStack.stack().topStage() == pre[0].getStage(), 5000));

        // The page's script, requested through the installed client, comes from the package.
        assertEquals("document.getElementById('list').textContent = 'Offline shop ready';\n",
                body(client.shouldInterceptRequest(pre[0], Backend.HOST + "/shop/app.js")));
        assertTrue(body(client.shouldInterceptRequest(pre[0], Backend.HOST + "/shop/index.html"))
                .contains("Shop (offline copy)"));
        // The backend never sees a request for app.js; a file the package lacks returns null,
        // which leaves the request to the WebView's normal loading.
        assertTrue(Host.backend().requestsTo("/shop/app.js").isEmpty());
        assertNull(client.shouldInterceptRequest(pre[0], Backend.HOST + "/shop/missing.js"));
    }

    @Test
    public void otherPathsAndDevelopmentModeOpenNormalStages() throws Exception {
        launchWith("/offline/shop.zip");
        CordovaWebView start = loading(INDEX);
        // The start page is not an offline path and gets a normal stage.
        assertFalse(start.getStage() instanceof PreloadStage);
        // /shopping is not under /shop, though its name starts the same.
        assertFalse(OfflineAppManager.manager().isOffline("/shopping/index.html"));

        // In development mode the offline path opens a normal stage.
        OfflineAppManager.manager().setDevelopment(true);
        dispatch("{'action':'web','args':{'path':'/shop/index.html'}}");
        CordovaWebView page = loading(Backend.HOST + "/shop/index.html");
        assertFalse(page.getStage() instanceof PreloadStage);
        // In development the files come from the server too.
        assertNull(OfflineAppManager.manager().shouldInterceptRequest(page, Backend.HOST + "/shop/app.js"));
    }

    @Test
    public void unfetchablePackageLeavesPagesOnlineAndAppUp() throws Exception {
        launchWith("/offline/missing.zip");
        // The fetch of the missing package is still attempted.
        assertFalse(Host.backend().requestsTo("/offline/missing.zip").isEmpty());
        // The manager stays enabled, but no path counts as offline.
        assertTrue(OfflineAppManager.manager().isEnable());
        assertFalse(OfflineAppManager.manager().isOffline("/shop/index.html"));
        dispatch("{'action':'web','args':{'path':'/shop/index.html'}}");
        CordovaWebView page = loading(Backend.HOST + "/shop/index.html");
        assertFalse(page.getStage() instanceof PreloadStage);
        assertNull(OfflineAppManager.manager().shouldInterceptRequest(page, Backend.HOST + "/shop/app.js"));
    }
}
