/*
 * Tests the native catalog and node screens. Setup launches the app, opens the index page and puts
 * user 7 of org acme into the session info, which the cache keys are built from. Each test starts
 * a screen through TortarixCatalogApp or TortarixCatalogNode, takes the started activity with
 * open, and reads views by resource name. page returns the GridView of one pager page, and focused
 * returns the index of the highlighted dot. Results are checked against the backend's files, the
 * requests it logged and the local storage entries.
 */
package com.tortarix.mobile.buz.tortarix_catalog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.buz.tortarix_catalog.model.CatalogDataResp;
import com.tortarix.mobile.native_support.BaseNativeActivity;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JLocalStorage;
import com.tortarix.mobile.view.StageHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalog and node screens, opened as TortarixCatalogApp / TortarixCatalogNode open them.
 */
@RunWith(RobolectricTestRunner.class)
public class TortarixCatalogAppActivityTest {
    static final String DATA = "/tortarix_catalog/apps/data.json";
    AppSession session;

    @Before
    public void start() throws Exception {
        Host.launch(null);
        StageHost.openPage(Backend.HOST + "/index.html");
        session = ApplicationStack.stack().currentAppSession();
        // Catalog storage keys combine the org code and user id, as in
        // tortarix_catalog_app_data_acme_7.
        session.memo.put("info", new JSONObject("{'user':{'id':7},'org':{'code':'acme'}}"));
    }

    /**
     * Shared with CatalogImagesTest. Each poll takes the next started intent until one targets
     * cls, then that activity is created.
     */
    static <T extends Activity> T open(Class<T> cls) {
        Intent[] next = new Intent[1];
        assertTrue(Host.pumpUntil(() -> (next[0] = Host.nextStarted()) != null
                && next[0].getComponent().getClassName().equals(cls.getName()), 5000));
        return cls.cast(Host.open(next[0]).get());
    }

    static <T> T view(BaseNativeActivity a, String id) {
        // The unchecked cast returns whatever type the caller assigns to, so a wrong view type
        // fails at that assignment.
        return (T) a.findViewById(a.getPackageHelper().id(id));
    }

    static String title(BaseNativeActivity a) {
        return ((TextView) view(a, "node_title")).getText().toString();
    }

    /** Which indicator shows the focused image. */
    static int focused(BaseNativeActivity a) {
        LinearLayout dots = view(a, "page_indicators");
        int focus = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId()
                    == a.getPackageHelper().drawable("page_indicator_focused_d")) {
                // A second focused dot turns the result into -2, so -1 means none is focused and
                // -2 means more than one. For example, dots [plain, focused] give 1.
                focus = focus == -1 ? i : -2;
            }
        }
        return focus;
    }

    static GridView page(BaseNativeActivity a, int i) {
        ViewPager pager = view(a, "node_container");
        // Each pager page is a container whose first child is the grid.
        return (GridView) ((TortarixCatalogAppActivity.ListPagerAdapter) pager.getAdapter()).appLists.get(i).getChildAt(0);
    }

    static String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Host.backend().data, path).toPath()), "utf-8");
    }

    @Test
    public void catalogShowsPagesCachesAndOpensNodes() throws Exception {
        new TortarixCatalogApp(new JSONObject()).startNativeApp();
        TortarixCatalogAppActivity catalog = open(TortarixCatalogAppActivity.class);
        assertTrue(Host.pumpUntil(() -> title(catalog).equals("全部应用"), 5000));
        assertEquals("应用目录", catalog.getSupportActionBar().getTitle().toString());
        // Two dots for two pages, with the grids holding 9 and then 2 entries.
        assertEquals(2, ((LinearLayout) view(catalog, "page_indicators")).getChildCount());
        assertEquals(9, page(catalog, 0).getAdapter().getCount());
        assertEquals(2, page(catalog, 1).getAdapter().getCount());
        assertEquals(0, focused(catalog));
        ((ViewPager) view(catalog, "node_container")).setCurrentItem(1);
        assertEquals(1, focused(catalog));
        // The raw reply is stored verbatim under the org-and-user key.
        assertEquals(file("tortarix_catalog/apps/data.json"), JLocalStorage.storage().get("tortarix_catalog_app_data_acme_7"));

        // the next opening shows the cached catalog at once and refreshes it
        int asked = Host.backend().requestsTo(DATA).size();
        new TortarixCatalogApp(new JSONObject()).startNativeApp();
        TortarixCatalogAppActivity again = open(TortarixCatalogAppActivity.class);
        // The title is checked right after open, without polling, so it comes from the cached
        // reply.
        assertEquals("全部应用", title(again));
        // A fresh data request is still made behind the cached display.
        assertTrue(Host.pumpUntil(() -> Host.backend().requestsTo(DATA).size() > asked, 5000));

        // a node.html node opens the node screen with its id; any other url runs a web action
        GridView first = page(again, 0);
        // StageHost.loading then waits for the app2 index page that clicking cell 1 must begin to
        // load.
        first.getAdapter().getView(1, null, first).performClick();
        StageHost.loading(Backend.HOST + "/apps/app2/index.html");
        first.getAdapter().getView(0, null, first).performClick();
        TortarixCatalogNodeActivity node = open(TortarixCatalogNodeActivity.class);
        assertEquals("5", node.getIntent().getStringExtra("id"));
        assertTrue(Host.pumpUntil(() -> title(node).equals("商品目录"), 5000));
        // The node screen asks data.json with node_type first, then id.
        assertEquals("node_type=node&id=5", last(DATA).query);
        // Node replies are cached under generateNodeKey, here with no type or shop and in the next
        // test with x and 2.
        assertEquals(file("tortarix_catalog/apps/nodes/node_5.json"),
                JLocalStorage.storage().get(CatalogDataResp.generateNodeKey("acme", "7", "5", null, null)));
    }

    static Backend.Req last(String path) {
        // Takes the newest request to the path, so the query checked is that of the latest fetch.
        java.util.List<Backend.Req> all = Host.backend().requestsTo(path);
        return all.get(all.size() - 1);
    }

    @Test
    public void nodePathOpensThatNode() throws Exception {
        new TortarixCatalogNode(new JSONObject()
                .put("path", "/tortarix_catalog/apps/node.html?id=5&node_type=x&shop_id=2")).startNativeApp();
        TortarixCatalogNodeActivity node = open(TortarixCatalogNodeActivity.class);
        assertTrue(Host.pumpUntil(() -> title(node).equals("门店商品"), 5000));
        // The query keeps node_type before id and then adds shop_id taken from the path.
        assertEquals("node_type=x&id=5&shop_id=2", last(DATA).query);
        assertEquals(2, ((LinearLayout) view(node, "page_indicators")).getChildCount());
        assertEquals(file("tortarix_catalog/apps/nodes/x_5_2.json"),
                JLocalStorage.storage().get(CatalogDataResp.generateNodeKey("acme", "7", "5", "x", "2")));
    }

    @Test
    public void unreadableNodeReplyIsReportedWithTheServerText() throws Exception {
        new TortarixCatalogNode(new JSONObject().put("path", "/tortarix_catalog/apps/node.html?id=6")).startNativeApp();
        open(TortarixCatalogNodeActivity.class);
        // node_6.json is served as the node reply but cannot be read; the MobclickAgent log must
        // carry an error report quoting it whole with code 200.
        String sent = file("tortarix_catalog/apps/nodes/node_6.json");
        assertTrue(Host.pumpUntil(() -> ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l ->
                l.msg.equals("reportError action=catalog_error&text=" + sent + "&code=200")), 5000));
        assertTrue(Host.pumpUntil(TortarixCatalogAppActivityTest::networkErrorShown, 5000));
    }

    static boolean networkErrorShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d.findViewById(android.R.id.message);
        return d.isShowing() && msg != null && msg.getText().toString().equals("网络错误，请稍后再试");
    }

    @Test
    public void serverFailureWithNothingCachedShowsNetworkError() throws Exception {
        // A host prefix with nothing behind it makes the data request fail. With nothing cached,
        // the title stays empty and the network-error alert shows.
        session.setHost(Backend.HOST + "/missing");
        new TortarixCatalogApp(new JSONObject()).startNativeApp();
        TortarixCatalogAppActivity catalog = open(TortarixCatalogAppActivity.class);
        assertTrue(Host.pumpUntil(TortarixCatalogAppActivityTest::networkErrorShown, 5000));
        assertEquals("", title(catalog));
    }
}
