/*
 * Tests the web action that opens pages: a backend path gets its own WebView stage, some paths
 * start native activities instead, and offline paths load into a preloaded stage from a downloaded
 * package. Each test launches the app with the stage pool reset, uses StageHost to finish a
 * WebView's load and collect the JavaScript injected into it, then opens the StageActivity the app
 * started. The stack's stages, the WebView manager's views and the progress dialog are checked
 * along the way.
 */
package com.tortarix.mobile.view;

import android.content.Intent;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.buz.session.FastLoginActivity;
import com.tortarix.mobile.buz.tortarix_catalog.TortarixCatalogAppActivity;
import com.tortarix.mobile.buz.tortarix_catalog.TortarixCatalogNodeActivity;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.pages.ApplicationStack;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import devhost.Backend;
import devhost.Host;

import static com.tortarix.mobile.view.StageHost.dispatch;
import static com.tortarix.mobile.view.StageHost.finish;
import static com.tortarix.mobile.view.StageHost.loading;
import static com.tortarix.mobile.view.StageHost.nextStarted;
import static com.tortarix.mobile.view.StageHost.openPage;
import static com.tortarix.mobile.view.StageHost.openStage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The `web` action: web stages, native paths, offline pages and the progress shown meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    static final String INDEX = Backend.HOST + "/index.html";
    Application app;

    @Before
    public void start() {
        // Clearing the pool's static instance before launch and after each test keeps preloaded
        // stages from carrying over between tests.
        StagePool._pool = null;
        app = Host.launch(null).get();
    }

    @After
    public void noOffline() {
        // The offline manager's static instance is cleared too, so an offline config set by one
        // test does not reach the next.
        OfflineAppManager._manager = null;
        StagePool._pool = null;
    }

    /**
     * True when any collected script contains part as a substring, wherever it appears in the
     * list.
     */
    static boolean has(List<String> scripts, String part) {
        for (String s : scripts) {
            if (s.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startActionOpensPageInjectsAndShowsItsStage() throws Exception {
        // A CSRF token set before the page finishes must be injected, along with the page's
        // context and cache objects, once it finishes.
        ApplicationStack.stack().currentAppSession().setNewCSRF("csrf-7");
        CordovaWebView view = loading(INDEX);
        List<String> scripts = finish(view, INDEX);
        assertTrue(has(scripts, "\"csrf-token\""));
        assertTrue(has(scripts, "\"csrf-7\""));
        assertTrue(has(scripts, "window._TortarixContext = {}"));
        assertTrue(has(scripts, "window.jCache = {};"));
        StageActivity stage = openStage();
        // stage_index counts from 0: the first page is 0 and the next stacked one 1.
        assertEquals(0, stage.getIntent().getIntExtra("stage_index", -1));
        // The stage reuses the WebView that loaded the page, now attached to the activity's
        // window.
        assertSame(view, stage.getStage().getAppView());
        assertSame(stage.getWindow().getDecorView(), view.getRootView());
        // The shown stage also becomes the stack's current progress dialog support.
        assertSame(stage, ApplicationStack.stack().getCurrentProgressDialogSupport());
    }

    @Test
    public void secondWebActionStacksStageWhileProgressShows() throws Exception {
        StageActivity first = openPage(INDEX);
        // The ctx object is injected as window._TortarixContext into the new page, and the current
        // stage shows its progress HUD until that page finishes.
        dispatch("{'action':'web','args':{'path':'/p.html','ctx':{'shop':2}}}");
        ProgressHUD hud = first.getCurrentProgressDialog();
        assertTrue(Host.pumpUntil(hud::isShowing, 5000));
        assertEquals("加载中…", hud.getMessage().toString());
        List<String> scripts = finish(loading(Backend.HOST + "/p.html"), Backend.HOST + "/p.html");
        assertTrue(has(scripts, "window._TortarixContext = {\"shop\":2}"));
        assertFalse(hud.isShowing());
        StageActivity second = openStage();
        assertEquals(1, second.getIntent().getIntExtra("stage_index", -1));
        assertEquals(2, ApplicationStack.stack().getAppStages().size());
        assertSame(second.getStage(), ApplicationStack.stack().topStage());
        // The new stage hands back the same WeChat API object as the application.
        assertNotNull(app.getIwxapi());
        assertSame(app.getIwxapi(), second.getIwxapi());
    }

    @Test
    public void netGetProgressIsDismissedWhenItsReplyRuns() throws Exception {
        StageActivity first = openPage(INDEX);
        // net_get shows the stage's HUD and stores the reply under info.net_get; 200 ms after the
        // reply is in, the HUD must be gone.
        dispatch("{'action':'net_get','args':{'path':'/mobile/session/after_csrf.json'}}");
        ProgressHUD hud = first.getCurrentProgressDialog();
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getShownDialogs().contains(hud)
                && ApplicationStack.stack().currentAppSession().memo.getJSONObject("info").has("net_get"), 5000));
        Host.pump(200);
        assertFalse(hud.isShowing());
    }

    @Test
    public void webActionWithoutPathAddsNoStage() throws Exception {
        openPage(INDEX);
        int views = ApplicationStack.stack().getWebViewManager().getWebViews().size();
        // Without a path the web action does nothing: after 1500 ms there is no new stage, WebView
        // or started activity.
        dispatch("{'action':'web','args':{'ctx':{}}}");
        Host.pump(1500);
        assertEquals(1, ApplicationStack.stack().getAppStages().size());
        assertEquals(views, ApplicationStack.stack().getWebViewManager().getWebViews().size());
        assertNull(Host.nextStarted());
        assertFalse(app.isFinishing());
    }

    @Test
    public void nativePathsAndLoginStartNativeScreens() throws Exception {
        // Catalog paths start native activities, with query parameters copied into extras, here id
        // 5 and shop_id 2.
        dispatch("{'action':'web','args':{'path':'/tortarix_catalog/apps/node.html?id=5&node_type=x&shop_id=2'}}");
        Intent node = nextStarted();
        assertEquals(TortarixCatalogNodeActivity.class.getName(), node.getComponent().getClassName());
        assertEquals("5", node.getStringExtra("id"));
        assertEquals("2", node.getStringExtra("shop_id"));
        dispatch("{'action':'web','args':{'path':'/tortarix_catalog/apps/index.html'}}");
        assertEquals(TortarixCatalogAppActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The fast-auth page and the login action both open FastLoginActivity; login passes its
        // validate_url as an extra.
        dispatch("{'action':'web','args':{'path':'/nebula_mobile/fast_mobile_auth.html'}}");
        assertEquals(FastLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        dispatch("{'action':'login','args':{'validate_url':'/v.json'}}");
        Intent login = nextStarted();
        assertEquals(FastLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("/v.json", login.getStringExtra("validate_url"));
        // Native screens add no web stage: apart from preload views, only the one WebView the
        // launch created exists.
        assertEquals(1, ApplicationStack.stack().getWebViewManager().getWebViews().size() - preloaded());
    }

    /**
     * Counts WebViews whose stage is a PreloadStage, so other counts can leave them out.
     */
    static int preloaded() {
        int n = 0;
        for (CordovaWebView v : ApplicationStack.stack().getWebViewManager().getWebViews()) {
            n += v.getStage() instanceof PreloadStage ? 1 : 0;
        }
        return n;
    }

    @Test
    public void offlinePathGoesIntoPreloadedStage() throws Exception {
        openPage(INDEX);
        // The config maps the /shop/ prefix to a zip on the backend; once that is loaded,
        // isOffline matches paths under the prefix.
        OfflineAppManager.manager().setConfig(new JSONObject(
                "{'shop':{'path':'/shop/','package':'" + Backend.HOST + "/offline/shop.zip'}}"));
        OfflineAppManager.manager().startLoadOfflineApp();
        assertTrue(Host.pumpUntil(() -> OfflineAppManager.manager().isOffline("/shop/index.html"), 5000));
        dispatch("{'action':'web','args':{'path':'/shop/index.html'}}");
        // The web action for an offline path first puts one request on the pool's waiting list.
        assertTrue(Host.pumpUntil(() -> StagePool.stagePool().waiting.size() == 1, 5000));
        CordovaWebView[] pre = new CordovaWebView[1];
        // Polls for a preload WebView that was given data through loadDataWithBaseURL rather than
        // a URL.
        assertTrue(Host.pumpUntil(() -> {
            for (CordovaWebView v : ApplicationStack.stack().getWebViewManager().getWebViews()) {
                if (v.getStage() instanceof PreloadStage && shadowOf(v).getLastLoadDataWithBaseURL() != null) {
                    pre[0] = v;
                }
            }
            return pre[0] != null;
        }, 5000));
        // The base URL is the backend root, so relative links in the offline page resolve against
        // the site.
        assertEquals(Backend.HOST + "/", shadowOf(pre[0]).getLastLoadDataWithBaseURL().baseUrl);
        List<String> scripts = finish(pre[0], Backend.HOST + "/");
        // Besides the CSRF token, the preload stage gets scripts that set window.NstartAt and use
        // DOMParser.
        assertTrue(has(scripts, "window.NstartAt"));
        assertTrue(has(scripts, "DOMParser"));
        assertTrue(has(scripts, "\"csrf-token\""));
        StageActivity shop = openStage();
        // The shop stage reuses that preload WebView and is stacked above index.
        assertSame(pre[0], shop.getStage().getAppView());
        assertEquals(2, ApplicationStack.stack().getAppStages().size());
    }
}
