/*
 * Opens the catalog twice in one app and checks that the first cell's image is fetched from the
 * backend only once. The content node is reset and awaited before the catalog starts. Backend
 * requests are then cleared, so only fetches made for the catalog are counted. firstImage polls
 * the first grid page until the first cell's NetworkImageView holds a bitmap.
 */
package com.tortarix.mobile.buz.tortarix_catalog;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;

import com.android.volley.toolbox.NetworkImageView;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.StageHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devhost.Backend;
import devhost.Host;

import static com.tortarix.mobile.buz.tortarix_catalog.TortarixCatalogAppActivityTest.open;
import static com.tortarix.mobile.buz.tortarix_catalog.TortarixCatalogAppActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Catalog images: each catalog cell's NetworkImageView loads its image through ContentNode's
 * ImageLoader, which fetches a URL once and keeps the bitmap for later screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogImagesTest {
    static final String IMAGE = "/tortarix_catalog/images/app.png";

    static NetworkImageView firstImage(TortarixCatalogAppActivity catalog) {
        NetworkImageView[] image = new NetworkImageView[1];
        // Cells appear only after the catalog data arrives, so the lookup repeats inside the poll
        // until a bitmap is present.
        assertTrue(Host.pumpUntil(() -> {
            GridView grid = page(catalog, 0);
            image[0] = (NetworkImageView) grid.getChildAt(0).findViewById(catalog.getPackageHelper().id("node_image"));
            return ((BitmapDrawable) image[0].getDrawable()).getBitmap() != null;
        }, 5000));
        return image[0];
    }

    @Test
    public void catalogCellsShowImagesFetchedOnce() throws Exception {
        // Clearing the static node ensures no image fetched in an earlier test is already held.
        ContentNode._node = null;
        Backend backend = Host.backend();
        Host.launch(null);
        StageHost.openPage(Backend.HOST + "/index.html");
        ApplicationStack.stack().currentAppSession().memo
                .put("info", new JSONObject("{'user':{'id':7},'org':{'code':'acme'}}"));
        assertTrue(Host.pumpUntil(() -> ContentNode.app() != null, 5000));
        backend.requests.clear();

        new TortarixCatalogApp(new JSONObject()).startNativeApp();
        assertNotNull(firstImage(open(TortarixCatalogAppActivity.class)));
        new TortarixCatalogApp(new JSONObject()).startNativeApp();
        assertNotNull(firstImage(open(TortarixCatalogAppActivity.class)));
        // The second screen gets its bitmap without asking the backend again.
        assertEquals(1, backend.requestsTo(IMAGE).size());
    }
}
