/*
 * Tests the launch screen ads: once info holds adv_loading.url, a launch fetches that list and its
 * images, stores them along with the list's MD5 under AdvLoadingManager.STORE_NAME, and shows them
 * in a flipper. The next launch shows the flipper at once, still asks for the list with the MD5 as
 * If-None-Match, and when the list is unchanged keeps the stored value and fetches no image again.
 * A list naming an image the backend lacks gives one fewer view, and the app keeps running.
 */
package com.tortarix.mobile.view.loading;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.adv_loading.AdvLoadingManager;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.util.JLocalStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ad loading screen: with adv_loading in info the launcher fetches the ad list, stores its images
 * and shows them from the next start on; an unchanged list is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvLoadingFragmentTest {
    static final String LIST = "/adv/images.json";

    /**
     * Pumps up to 5000 ms until the app's fragment manager holds a fragment of type; when several
     * match, the last one listed wins.
     */
    static <T extends Fragment> T shown(Application app, Class<T> type) {
        Fragment[] found = new Fragment[1];
        assertTrue(Host.pumpUntil(() -> {
            for (Fragment f : app.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        }, 5000));
        return type.cast(found[0]);
    }

    /**
     * Starts a fresh launcher activity as at app start, which then sees the adv_loading entry put
     * into info.
     */
    static Application restart() {
        return Robolectric.buildActivity(Application.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void advImagesShowOnceStoredAndAnUnchangedListIsKept() throws Exception {
        ContentNode._node = null;
        Backend backend = Host.backend();
        backend.requests.clear();
        // Without adv_loading the first launch shows the plain ImageLoadingFragment; info then
        // gets the list URL for later launches.
        shown(Host.launch(null).get(), ImageLoadingFragment.class);
        InfoLoader.infoLoader().getInfo().put("adv_loading", new JSONObject().put("url", Backend.HOST + LIST));

        // On the first launch with ads, AdvLoadingFragment shows the plain image screen as its
        // child while the list is fetched, then a flipper with both images.
        AdvLoadingFragment first = shown(restart(), AdvLoadingFragment.class);
        assertTrue(Host.pumpUntil(() -> first.getChildFragmentManager().getFragments().get(0)
                instanceof ImageLoadingFragment, 5000));
        // Nothing is stored yet, so the first list request carries no If-None-Match.
        assertNull(backend.requestsTo(LIST).get(0).header("If-None-Match"));
        assertTrue(Host.pumpUntil(() -> first.flipper != null, 10000));
        assertEquals(2, first.flipper.getChildCount());
        // The MD5 of the list file as the backend serves it must appear in the stored value.
        String md5 = Backend.md5(Files.readAllBytes(new File(backend.data, LIST).toPath()));
        String stored = new JLocalStorage().get(AdvLoadingManager.STORE_NAME);
        assertTrue(stored.contains(md5));

        AdvLoadingFragment second = shown(restart(), AdvLoadingFragment.class);
        assertEquals(2, second.flipper.getChildCount());
        // A second request is still made, now conditional on the stored MD5 in quotes; afterwards
        // the stored value is unchanged and adv-1.png was fetched only once.
        assertTrue(Host.pumpUntil(() -> backend.requestsTo(LIST).size() == 2, 5000));
        assertEquals("\"" + md5 + "\"", backend.requestsTo(LIST).get(1).header("If-None-Match"));
        Host.pump(300);
        assertEquals(stored, new JLocalStorage().get(AdvLoadingManager.STORE_NAME));
        assertEquals(1, backend.requestsTo("/content/adv-1.png").size());
    }

    @Test
    public void anAdvImageTheSiteLacksIsLeftOutAndTheAppStaysUp() throws Exception {
        ContentNode._node = null;
        shown(Host.launch(null).get(), ImageLoadingFragment.class);
        // This list names an image the backend does not have: only one view reaches the flipper,
        // and the launcher does not finish.
        InfoLoader.infoLoader().getInfo().put("adv_loading", new JSONObject().put("url", Backend.HOST + "/adv/missing.json"));
        Application app = restart();
        AdvLoadingFragment fragment = shown(app, AdvLoadingFragment.class);
        assertTrue(Host.pumpUntil(() -> fragment.flipper != null, 10000));
        assertEquals(1, fragment.flipper.getChildCount());
        assertFalse(app.isFinishing());
    }
}
