package com.tortarix.mobile.pages;

import android.support.v4.app.Fragment;
import android.webkit.CookieManager;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.gps.JLocationHelper;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.loading.ImageLoadingFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startRunsTheFirstActionInANewSession() {
        int before = Host.backend().requestsTo("/mobile/start.json").size();
        Application app = Host.launch(null).get();

        Fragment loading = app.getSupportFragmentManager().findFragmentById(new PackageHelper(app).id("main"));
        assertTrue(loading instanceof ImageLoadingFragment);
        assertNotNull(JLocationHelper.helper());
        assertNotNull(app.getIwxapi());
        assertTrue(CookieManager.getInstance().acceptCookie());

        assertTrue(Host.pumpUntil(() -> Host.backend().requestsTo("/mobile/start.json").size() > before, 20000));
        assertEquals("main", ApplicationStack.stack().currentAppSession().getName());
        assertEquals(Backend.HOST + "/p", ApplicationStack.stack().currentAppSession().getURL("/p"));
    }

    @Test
    public void anActionWithoutAProcessMethodLeavesTheAppUp() throws Exception {
        Application app = Host.launch(null).get();
        ApplicationStack stack = ApplicationStack.stack();
        assertTrue(Host.pumpUntil(() -> stack.currentAppSession() != null, 20000));
        stack.initializingAction = new JSONObject("{\"action\":\"NoSuchThing\",\"args\":{}}");
        stack.startLoadingApplicationAgian();
        assertFalse(app.isFinishing());
        assertEquals("main", stack.currentAppSession().getName());
    }
}
