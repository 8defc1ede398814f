/*
 * Robolectric tests of how the app reacts to a link that opens it. Each test launches the app
 * through devhost.Host. Some then finish loading the index page and search the scripts injected
 * into it for window._TortarixOpenURL. The last test instead reads the stanza and notify id that
 * Application keeps from a notification launch.
 */
package com.tortarix.mobile;

import android.content.Intent;
import android.net.Uri;

import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.mobile.view.StageHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Links that open the app: a browser link while it runs, the OpenURL extra and a notification launch.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationOpenURLTest {
    static final String INDEX = Backend.HOST + "/index.html";

    /**
     * Joins the scripts with newlines so that one contains call searches every injected script at
     * once.
     */
    static boolean has(List<String> scripts, String part) {
        return String.join("\n", scripts).contains(part);
    }

    @Test
    public void browserLinkClosesStagesLogsOutAndReloadsWithTheURL() throws Exception {
        Backend backend = Host.backend();
        backend.requests.clear();
        ActivityController<Application> controller = Host.launch(null);
        StageActivity stage = StageHost.openPage(INDEX);
        // Registers a widget so that its absence afterwards shows the link cleared the session's
        // widgets.
        ApplicationStack.stack().getManager().updateWidgetByConfig(new JSONArray("[{'name':'im'}]"));
        // Delivers a browsable VIEW intent to the running Application activity, as a browser
        // would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.tortarix.mobile:///deal.html?id=3"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(stage.isFinishing());
        assertNull(ApplicationStack.stack().getManager().getWidgetItemNamed("im"));
        // Finishing the reload of the index page returns the scripts injected into it. The link's
        // scheme is dropped, leaving the path and query, with the slash escaped as in JSON.
        List<String> scripts = StageHost.finish(StageHost.loading(INDEX), INDEX);
        assertTrue(has(scripts, "window._TortarixOpenURL = \"\\/deal.html?id=3\";"));
        // Two start.json requests are expected: one for the first launch and one for the reload
        // the link caused.
        assertEquals(2, backend.requestsTo("/mobile/start.json").size());
    }

    @Test
    public void openURLExtraReachesTheFirstPage() {
        Host.launch(new Intent().putExtra("OpenURL", "com.tortarix.mobile:///x.html"));
        assertTrue(has(StageHost.finish(StageHost.loading(INDEX), INDEX), "window._TortarixOpenURL = \"\\/x.html\";"));
    }

    @Test
    public void notificationLaunchDecodesItsStanza() {
        // notify_id 7 must come back from getFromNotification, and the JSON in notification_data
        // must be decoded into a stanza.
        Application app = Host.launch(new Intent().putExtra("from_notification", true).putExtra("notify_id", 7)
                .putExtra("notification_data", "{\"id\":\"m1\",\"type\":\"im\",\"body\":\"hi\"}")).get();
        assertNotNull(app.getCurrentStanza());
        assertEquals(Integer.valueOf(7), app.getFromNotification());
    }
}
