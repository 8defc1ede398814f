/*
 * Tests AppSession persistence. loadByName returns one instance per name while it stays in the
 * static sessions map, so clearing that map forces the next load to rebuild the session from saved
 * state; this is how the tests imitate a restart. The cache test drives CacheManager with server
 * replies of url/md5/content entries and reads back generateLocalReport, which maps each url to
 * its md5.
 */
package com.tortarix.mobile.auth;

import android.webkit.WebResourceResponse;

import com.tortarix.mobile.asset_cache.Asset;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Sessions are kept by name within a run, restored after a restart, and cleared on demand.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Test
    public void savedStateComesBackAfterRestartAndClearDropsIt() throws Exception {
        AppSession s = AppSession.loadByName("shop");
        assertSame(s, AppSession.loadByName("shop"));
        s.setHost("http://127.0.0.1:18080");
        s.setNewToken("tok");
        s.setNewCSRF("csrf");
        s.memo.put("info", new JSONObject().put("user", "demo"));
        s.assets.add(new Asset("a.js", "var a;", "m1"));
        // The fields set above and the cache are written by two separate calls, flush and
        // saveCacheToDisk, and both run before the simulated restart.
        s.flush();
        s.cacheManager.updateByResp(new JSONArray(
                "[{'url':'/cache/a.js','md5':'m2','mime':'application/javascript','content':'var c;'}]"));
        s.saveCacheToDisk();

        AppSession.sessions.clear();
        AppSession r = AppSession.loadByName("shop");
        // The restored host is prefixed to a relative path, and the token and CSRF values come
        // back as request headers.
        assertEquals("http://127.0.0.1:18080/x.json", r.getURL("/x.json"));
        assertEquals("tok", r.getHeaders().get("NativePages-Token"));
        assertEquals("csrf", r.getHeaders().get("NativePages-CSRF"));
        assertEquals("demo", r.memo.getJSONObject("info").getString("user"));
        assertEquals("var a;", r.assets.get(0).getSource());
        assertEquals("m2", r.cacheManager.generateLocalReport().getString("/cache/a.js"));
        // webResp takes an absolute URL on the session host and answers it from the cached content
        // stored under its path.
        WebResourceResponse resp = r.cacheManager.webResp("http://127.0.0.1:18080/cache/a.js");
        assertEquals("var c;", IOUtils.toString(resp.getData(), "UTF-8"));

        // clear must also remove the saved state, since the session loaded after the next map
        // reset comes back empty.
        r.clear();
        AppSession.sessions.clear();
        AppSession c = AppSession.loadByName("shop");
        assertTrue(c.getHeaders().isEmpty());
        assertFalse(c.memo.has("info"));
        assertTrue(c.assets.isEmpty());
        assertEquals(0, c.cacheManager.generateLocalReport().length());
        assertNull(c.cacheManager.webResp("http://127.0.0.1:18080/cache/a.js"));
    }

    @Test
    public void cacheReplyDropsUnlistedAndKeepsUnchangedEntries() throws Exception {
        CacheManager cache = AppSession.loadByName("c").cacheManager;
        cache.updateByResp(new JSONArray("[{'url':'/a','md5':'1','content':'A'},{'url':'/b','md5':'2','content':'B'}]"));
        // The second reply lists /a with the same md5 and no content, lists /c with no content,
        // and leaves out /b. Afterwards /b is gone, /a is kept and /c is absent, so the report
        // holds only /a.
        cache.updateByResp(new JSONArray("[{'url':'/a','md5':'1'},{'url':'/c','md5':'9'}]"));
        JSONObject report = cache.generateLocalReport();
        assertEquals(1, report.length());
        assertEquals("1", report.getString("/a"));
    }
}
