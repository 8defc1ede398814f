/*
 * Drives the cache_js, preload_js and BatchPreload actions through PageSupport.processAction and
 * checks two things: what reached the backend, and what later serves a page. Each test clears the
 * recorded requests and the PreloadManager singleton in start, then usually dispatches an action
 * twice. The first run fills local state, and the second shows what that state makes the app send,
 * such as a hash report or an If-None-Match header. Completion is seen through a SetInfo done
 * action that writes a marker into the session memo. Page-side effects are read from the
 * Robolectric shadows of the app's web views.
 */
package com.tortarix.mobile.pages.processor;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tortarix.mobile.asset_cache.Asset;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.preload.PreloadManager;
import com.tortarix.mobile.util.JLocalStorage;

import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * cache_js, preload_js and BatchPreload against the backend stand-in, each dispatched as a server
 * reply would be; a page then reads what they stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheAndPreloadTest {
    Backend backend;
    AppSession session;

    @Before
    public void start() {
        backend = Host.backend();
        backend.requests.clear();
        // Cleared so that a manager left by an earlier test is not reused here.
        PreloadManager._manager = null;
        session = Host.session();
    }

    /** Dispatches the action with a done that marks memo info[mark], and waits for it. */
    void runUntilDone(String action, String args, String mark) throws Exception {
        // The done action writes an empty object to info[mark], and its presence is the only
        // completion signal. So mark must be new within a test, and since it is spliced into the
        // JSON text unescaped, it must not contain a single quote.
        JSONObject a = new JSONObject(args).put("done",
                new JSONObject("{'action':'SetInfo','args':{'name':'" + mark + "','value':{}}}"));
        new PageSupport().processAction(new JSONObject().put("action", action).put("args", a));
        assertTrue(Host.pumpUntil(() -> session.memo.getJSONObject("info").has(mark), 8000));
    }

    List<? extends WebView> pageViews() {
        return ApplicationStack.stack().getWebViewManager().getWebViews();
    }

    /** The preload script a page of the app was given, if any. */
    String jCacheScript() {
        // Only the last script each view evaluated is visible, so a later evaluation on the same
        // view hides the preload script; the first view whose last script starts with the jCache
        // reset wins.
        for (WebView view : pageViews()) {
            String js = shadowOf(view).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.jCache = {};")) {
                return js;
            }
        }
        return null;
    }

    String file(String path) throws Exception {
        // Reads a file from the backend's data directory as UTF-8: the same text the tests hash
        // with Backend.md5 to predict what the app reports.
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(backend.data, path).toPath()), "UTF-8");
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void cacheJsStoresServerListAndAnswersWebViewFromIt() throws Exception {
        // First run: nothing is cached yet, so the body sent to the server is an empty JSON
        // object.
        runUntilDone("cache_js", "{'path':'/mobile/cache_js.json'}", "c1");
        assertEquals("{}", backend.requestsTo("/mobile/cache_js.json").get(0).body);
        runUntilDone("cache_js", "{'path':'/mobile/cache_js.json'}", "c2");
        // Second run: the body now maps each cached path to the MD5 of its content, and the
        // earlier reply is expected to have left exactly two entries.
        JSONObject report = new JSONObject(backend.requestsTo("/mobile/cache_js.json").get(1).body);
        assertEquals(Backend.md5(file("cache/app.js").getBytes("UTF-8")), report.getString("/cache/app.js"));
        assertEquals(2, report.length());

        assertTrue(Host.pumpUntil(() -> pageViews().size() > 0, 5000));
        WebView view = pageViews().get(0);
        // The page's WebViewClient answers the request itself; zero requests for the file at the
        // backend show the body never came over the network.
        WebResourceResponse resp = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, Backend.HOST + "/cache/app.js");
        assertEquals(file("cache/app.js"), IOUtils.toString(resp.getData(), "UTF-8"));
        assertEquals("application/javascript", resp.getMimeType());
        assertEquals(0, backend.requestsTo("/cache/app.js").size());
    }

    @Test
    public void preloadJsReplacesAssetsKeepsThemAndRunsDone() throws Exception {
        // The first run stores the assets, and the second run's request carries, under
        // native_pages, the user agent tag and each stored asset's MD5 keyed by asset name.
        runUntilDone("preload_js", "{'path':'/mobile/native_pages.json'}", "p1");
        runUntilDone("preload_js", "{'path':'/mobile/native_pages.json'}", "p2");
        JSONObject sent = new JSONObject(backend.requestsTo("/mobile/native_pages.json").get(1).body)
                .getJSONObject("native_pages");
        assertEquals("android", sent.getString("ua"));
        assertEquals(Backend.md5(file("native_pages/pages.js").getBytes("UTF-8")), sent.getString("pages.js"));
        // Two assets are kept after the second reply, with pages.js second, and that reply also
        // set the session's CSRF token.
        assertEquals(2, session.assets.size());
        Asset pages = session.assets.get(1);
        assertEquals("pages.js", pages.getName());
        assertEquals(file("native_pages/pages.js"), pages.getSource());
        assertEquals("csrf-native-pages", session.getCsrf());
    }

    @Test
    public void preloadJsRetriesAReplyThatIsNoList() throws Exception {
        new PageSupport().processAction(new JSONObject("{'action':'preload_js','args':{'path':'/preload/a.json',"
                + "'done':{'action':'SetInfo','args':{'name':'p','value':{}}}}}"));
        // The reply from this path is not a list, so the action is sent again; only a second
        // request to the same path is checked.
        assertTrue(Host.pumpUntil(() -> backend.requestsTo("/preload/a.json").size() > 1, 8000));
    }

    @Test
    public void batchPreloadOfflineStoresNoEmptyEntry() throws Exception {
        // Binding port 0 picks a free port, and closing the socket at once leaves a port nothing
        // listens on, so fetches to that host fail.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            session.setHost("http://127.0.0.1:" + closed.getLocalPort());
        }
        runUntilDone("BatchPreload", "{'preloads':[{'path':'/preload/a.json'}]}", "o1");
        // Even though the fetch failed, the done action still ran, and the stored preload JSON
        // must not hold a null entry for the path that could not be fetched.
        assertFalse(JLocalStorage.storage().get(PreloadManager.PRELOAD_NAME).contains("null"));
    }

    @Test
    public void batchPreloadFetchesWithEtagsStoresAndInjects() throws Exception {
        String preloads = "{'preloads':[{'path':'/preload/a.json'},{'path':'/preload/b.json'}]}";
        runUntilDone("BatchPreload", preloads, "b1");
        // Nothing is stored before the first batch, so it goes out without an etag.
        assertNull(backend.requestsTo("/preload/a.json").get(0).header("If-None-Match"));
        runUntilDone("BatchPreload", preloads, "b2");
        String md5 = Backend.md5(file("preload/a.json").getBytes("UTF-8"));
        // The second batch sends the MD5 of the stored body, wrapped in double quotes as an HTTP
        // entity tag.
        assertEquals("\"" + md5 + "\"", backend.requestsTo("/preload/a.json").get(1).header("If-None-Match"));
        assertTrue(JLocalStorage.storage().get(PreloadManager.PRELOAD_NAME).contains("hello from preload A"));

        // finishPages runs on every poll before the script is looked for, until one view's last
        // evaluated script is the jCache one.
        assertTrue(Host.pumpUntil(() -> {
            Host.finishPages();
            return jCacheScript() != null;
        }, 5000));
        String js = jCacheScript();
        // Each stored body becomes a single-quoted JavaScript string keyed by its path. The
        // trailing newline is written as \n, and a single quote inside the text is escaped as \'.
        assertTrue(js.contains("window.jCache['/preload/a.json'] = '{\"greeting\": \"hello from preload A\"}\\n';"));
        assertTrue(js.contains("it\\'s"));
    }
}
