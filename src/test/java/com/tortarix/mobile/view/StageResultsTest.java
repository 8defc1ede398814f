/*
 * Exercises how stage activities close and what their result codes make the launcher or the stage
 * below do. Each test launches the Application activity, opens one or two web stages through
 * StageHost, dispatches actions as a page would, and hands a finished stage's result to its parent
 * with returnResult. Assertions then check the stage stack, the session memo's info object and the
 * requests the backend saw.
 */
package com.tortarix.mobile.view;

import android.content.Intent;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import devhost.Backend;
import devhost.Host;

import static com.tortarix.mobile.view.StageHost.dispatch;
import static com.tortarix.mobile.view.StageHost.loading;
import static com.tortarix.mobile.view.StageHost.openPage;
import static com.tortarix.mobile.view.StageHost.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * page_back, and how stages finish with results that the launcher (or the stage below) acts on.
 */
@RunWith(RobolectricTestRunner.class)
public class StageResultsTest {
    static final String INDEX = Backend.HOST + "/index.html";
    static final String P = Backend.HOST + "/p.html";
    /**
     * Set for each test: start fills backend, controller and app, while session is taken once a
     * page has opened.
     */
    ActivityController<Application> controller;
    Application app;
    Backend backend;
    AppSession session;

    @Before
    public void start() {
        // Clearing the recorded requests makes counts such as requestsTo start.json cover only
        // this test.
        backend = Host.backend();
        backend.requests.clear();
        controller = Host.launch(null);
        app = controller.get();
    }

    /**
     * Opens the index stage, records its session, then asks for /p.html through the web action and
     * opens that as the second stage; the upper stage is returned and the lower one comes back
     * through first[0].
     */
    StageActivity openTwo(StageActivity[] first) throws Exception {
        first[0] = openPage(INDEX);
        session = ApplicationStack.stack().currentAppSession();
        dispatch("{'action':'web','args':{'path':'/p.html'}}");
        return openPage(P);
    }

    /**
     * Reads memo.info afresh on each call, so polled conditions see what SetInfo adds later;
     * org.json throws while info is absent.
     */
    JSONObject info() throws Exception {
        return session.memo.getJSONObject("info");
    }

    @Test
    public void pageBackClosesTopThenExitsOnSecondBackAtRoot() throws Exception {
        StageActivity[] first = new StageActivity[1];
        StageActivity second = openTwo(first);
        // Above the root, page_back only finishes the top stage, leaving one.
        dispatch("{'action':'page_back','args':{}}");
        assertTrue(Host.pumpUntil(second::isFinishing, 5000));
        assertEquals(1, ApplicationStack.stack().getAppStages().size());
        // At the root the first back press only shows a hint toast and keeps the stage.
        first[0].onBackPressed();
        assertEquals("再点击一次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(first[0].isFinishing());
        // A second back, here through page_back, finishes the root with RESULT_WITH_EXIT, and once
        // that result reaches the launcher it finishes too.
        dispatch("{'action':'page_back','args':{}}");
        assertTrue(Host.pumpUntil(first[0]::isFinishing, 5000));
        assertEquals(Stage.RESULT_WITH_EXIT, shadowOf(first[0]).getResultCode());
        returnResult(app, first[0]);
        assertTrue(app.isFinishing());
    }

    @Test
    public void bundleActionRunsInLauncherOnceItRunsAgain() throws Exception {
        StageActivity stage = openPage(INDEX);
        session = ApplicationStack.stack().currentAppSession();
        // The launcher is paused so the test can show that a bundled action waits for it to run
        // again.
        controller.pause();
        // Bundle finishes the stage with RESULT_WITH_ACTION, puts the inner action as JSON in the
        // j_result_action extra, and empties the stage list.
        dispatch("{'action':'Bundle','args':{'action':{'action':'SetInfo','args':{'name':'b','value':{'n':1}}}}}");
        assertTrue(Host.pumpUntil(stage::isFinishing, 5000));
        Intent result = shadowOf(stage).getResultIntent();
        assertEquals(Stage.RESULT_WITH_ACTION, shadowOf(stage).getResultCode());
        assertEquals("SetInfo", new JSONObject(result.getStringExtra("j_result_action")).getString("action"));
        assertEquals(0, ApplicationStack.stack().getAppStages().size());
        returnResult(app, stage);
        // 1200 ms of pumping while paused must not run SetInfo, so info stays absent.
        Host.pump(1200);
        assertFalse(session.memo.has("info"));
        // Only after resume does the launcher run the carried SetInfo, adding b.
        controller.resume();
        assertTrue(Host.pumpUntil(() -> info().has("b"), 5000));
    }

    @Test
    public void recordTokenDoneRunsInStageBelowAndSequenceRunsEach() throws Exception {
        StageActivity[] first = new StageActivity[1];
        StageActivity second = openTwo(first);
        // An empty info lets info() be polled before SetInfo has run.
        session.memo.put("info", new JSONObject());
        // RecordToken puts t-2 among the session headers and finishes the top stage; its done
        // action runs in the stage below once that resumes, and Sequence runs each listed action,
        // so both a and c appear.
        dispatch("{'action':'RecordToken','args':{'token':'t-2','done':{'action':'Sequence','args':{'actions':["
                + "{'action':'SetInfo','args':{'name':'a','value':{}}},"
                + "{'action':'SetInfo','args':{'name':'c','value':{}}}]}}}}");
        assertTrue(Host.pumpUntil(second::isFinishing, 5000));
        assertTrue(session.getHeaders().containsValue("t-2"));
        returnResult(first[0], second);
        StageHost.resume(first[0]);
        assertTrue(Host.pumpUntil(() -> info().has("a") && info().has("c"), 5000));
        assertFalse(first[0].isFinishing());
    }

    @Test
    public void resetStackRebootsThroughEveryStage() throws Exception {
        StageActivity[] first = new StageActivity[1];
        StageActivity second = openTwo(first);
        session.memo.put("info", new JSONObject());
        // ResetStack finishes the top stage; given that result, the stage below finishes itself
        // with RESULT_WITH_REBOOT, so the reset passes down through every stage.
        dispatch("{'action':'ResetStack','args':{}}");
        assertTrue(Host.pumpUntil(second::isFinishing, 5000));
        returnResult(first[0], second);
        assertTrue(first[0].isFinishing());
        assertEquals(Stage.RESULT_WITH_REBOOT, shadowOf(first[0]).getResultCode());
        // The launcher then drops memo.info, loads the index page again and fetches start.json a
        // second time.
        returnResult(app, first[0]);
        assertFalse(session.memo.has("info"));
        assertNotNull(loading(INDEX));
        assertEquals(2, backend.requestsTo("/mobile/start.json").size());
    }

    @Test
    public void resetReloadsAndSimpleResetOnlyLogs() throws Exception {
        StageActivity stage = openPage(INDEX);
        // RESULT_WITH_SIMPLE_RESET must not fetch start.json again, even after 1000 ms, while
        // RESULT_WITH_RESET reloads index and fetches it, without finishing the launcher.
        shadowOf(app).receiveResult(stage.getIntent(), Stage.RESULT_WITH_SIMPLE_RESET, null);
        Host.pump(1000);
        assertEquals(1, backend.requestsTo("/mobile/start.json").size());
        shadowOf(app).receiveResult(stage.getIntent(), Stage.RESULT_WITH_RESET, null);
        assertNotNull(loading(INDEX));
        assertEquals(2, backend.requestsTo("/mobile/start.json").size());
        assertFalse(app.isFinishing());
    }
}
