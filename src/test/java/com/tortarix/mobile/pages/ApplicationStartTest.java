/*
 * Tests the app's start under Robolectric, with WebView's static debugging switch recorded by
 * DebugWebView. startRunsTheFirstActionInANewSession checks the loading fragment and the set-up
 * done at launch, then waits for the start.json request and the "main" session it opens.
 * anActionWithoutAProcessMethodLeavesTheAppUp replaces the starting action with an unknown one and
 * reloads, which must not finish the app.
 */
package com.tortarix.mobile.pages;

import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.gps.JLocationHelper;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.loading.ImageLoadingFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplicationStartTest.DebugWebView.class)
public class ApplicationStartTest {

    /** Records whether an attached debugger may inspect the app's pages. */
    @Implements(WebView.class)
    public static class DebugWebView extends ShadowWebView {
        /**
         * Static and never reset, so it is false unless setWebContentsDebuggingEnabled(true) was
         * called.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    public void startRunsTheFirstActionInANewSession() {
        // The backend log outlives a launch, so only requests after this count are new.
        int before = Host.backend().requestsTo("/mobile/start.json").size();
        Application app = Host.launch(null).get();

        // The container id is looked up by its resource name "main".
        Fragment loading = app.getSupportFragmentManager().findFragmentById(new PackageHelper(app).id("main"));
        assertTrue(loading instanceof ImageLoadingFragment);
        assertNotNull(JLocationHelper.helper());
        assertNotNull(app.getIwxapi());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse("a release build keeps its pages from debuggers", DebugWebView.debugging);

        // Waits up to 20 seconds for a new start.json request, after which the session is "main"
        // and resolves paths against the backend host.
        assertTrue(Host.pumpUntil(() -> Host.backend().requestsTo("/mobile/start.json").size() > before, 20000));
        assertEquals("main", ApplicationStack.stack().currentAppSession().getName());
        assertEquals(Backend.HOST + "/p", ApplicationStack.stack().currentAppSession().getURL("/p"));
    }

    @Test
    public void anActionWithoutAProcessMethodLeavesTheAppUp() throws Exception {
        Application app = Host.launch(null).get();
        ApplicationStack stack = ApplicationStack.stack();
        assertTrue(Host.pumpUntil(() -> stack.currentAppSession() != null, 20000));
        // An action name with no matching process method, run by starting the load again.
        stack.initializingAction = new JSONObject("{\"action\":\"NoSuchThing\",\"args\":{}}");
        stack.startLoadingApplicationAgain();
        assertFalse(app.isFinishing());
        assertEquals("main", stack.currentAppSession().getName());
    }
}
