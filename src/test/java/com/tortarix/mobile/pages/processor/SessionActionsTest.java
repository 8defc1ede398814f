/*
 * Sends session actions (network fetches, info loading and token recording) through
 * PageSupport.processAction. It then checks the session memo, the CSRF token and the requests the
 * backend recorded. start clears the recorded requests, so index 0 of requestsTo is this test's
 * first request to that path. Waits go through info(), which reads memo.info.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.PageSupport;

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
import static org.junit.Assert.assertTrue;

/**
 * net_get, net_post, load_info, SetInfo and RecordToken, each dispatched as a server reply would be.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionActionsTest {
    Backend backend;
    AppSession session;

    @Before
    public void start() {
        backend = Host.backend();
        backend.requests.clear();
        session = Host.session();
    }

    static void dispatch(String action) throws Exception {
        new PageSupport().processAction(new JSONObject(action));
    }

    JSONObject info() throws Exception {
        // Throws a JSONException if the memo has no info object yet.
        return session.memo.getJSONObject("info");
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void netGetRunsReplyAndSendsNewCsrf() throws Exception {
        // The reply to this path sets info.net_get and the session CSRF, then leads to a request
        // to after_csrf.json that must already carry the new token.
        dispatch("{'action':'net_get','args':{'path':'/mobile/session/csrf.json'}}");
        assertTrue(Host.pumpUntil(() -> info().has("net_get"), 5000));
        assertEquals("seen", info().getJSONObject("net_get").getString("csrf"));
        assertEquals("csrf-from-server", session.getCsrf());
        Backend.Req next = backend.requestsTo("/mobile/session/after_csrf.json").get(0);
        assertEquals("csrf-from-server", next.header("NativePages-CSRF"));
    }

    @Test
    public void netPostSendsParamsAndRunsReply() throws Exception {
        // params are sent as the JSON body of a POST.
        dispatch("{'action':'net_post','args':{'path':'/mobile/session/post.json','params':{'q':'tea'}}}");
        assertTrue(Host.pumpUntil(() -> info().has("net_post"), 5000));
        Backend.Req sent = backend.requestsTo("/mobile/session/post.json").get(0);
        assertEquals("POST", sent.method);
        assertEquals("tea", new JSONObject(sent.body).getString("q"));
    }

    @Test
    public void loadInfoBecomesMemoThenDoneMergesInfo() throws Exception {
        // Dones nest: load_info's done sets step, and that SetInfo's own done sets last, so last
        // appearing means both ran in order.
        dispatch("{'action':'load_info','args':{'path':'/mobile/session/info.json',"
                + "'done':{'action':'SetInfo','args':{'name':'step','value':{'n':2},"
                + "'done':{'action':'SetInfo','args':{'name':'last','value':{}}}}}}}");
        assertTrue(Host.pumpUntil(() -> info().has("last"), 5000));
        // user comes from info.json and survives the later SetInfo calls, which add keys to info
        // rather than replacing it.
        assertEquals("demo", info().getString("user"));
        assertEquals(2, info().getJSONObject("step").getInt("n"));
    }

    @Test
    public void recordTokenGoesWithTheNextRequest() throws Exception {
        // The token and CSRF are kept on the session and go out as the NativePages-Token and
        // NativePages-CSRF headers of the next request.
        dispatch("{'action':'RecordToken','args':{'token':'tok-1','csrf':'csrf-1'}}");
        assertTrue(Host.pumpUntil(() -> "csrf-1".equals(session.getCsrf()), 5000));
        dispatch("{'action':'net_post','args':{'path':'/mobile/session/post.json'}}");
        assertTrue(Host.pumpUntil(() -> backend.requestsTo("/mobile/session/post.json").size() > 0, 5000));
        Backend.Req sent = backend.requestsTo("/mobile/session/post.json").get(0);
        assertEquals("tok-1", sent.header("NativePages-Token"));
        assertEquals("csrf-1", sent.header("NativePages-CSRF"));
    }

    @Test
    public void badActionsAreRetriedNotRunAndAppStaysUp() throws Exception {
        // One net_get has no path and the other gets a reply that is not a valid action. The
        // second is fetched again, neither writes info, and the app keeps running.
        dispatch("{'action':'net_get','args':{}}");
        dispatch("{'action':'net_get','args':{'path':'/mobile/session/broken.txt'}}");
        assertTrue(Host.pumpUntil(() -> backend.requestsTo("/mobile/session/broken.txt").size() >= 2, 8000));
        assertFalse(session.memo.has("info"));
        assertFalse(Application.app.isFinishing());
    }
}
