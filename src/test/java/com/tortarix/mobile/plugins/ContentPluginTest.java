/*
 * Calls ContentPlugin's actions the way a page would, through the plugin instance the page's
 * Cordova host created, and checks each CallbackContext's status and message. start resets
 * ContentNode's singleton, launches the app, loads the index page and waits until
 * ContentNode.app() is non-null. The tests cover content fetched from the content site, content a
 * page creates from base64 or a file, and the errors for unknown, malformed or missing content.
 */
package com.tortarix.mobile.plugins;

import android.util.Base64;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.view.StageHost;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Content: ContentPlugin, made by the page's Cordova host from config.xml, storing content
 * of the content site and of the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPluginTest {
    CordovaPlugin plugin;

    @Before
    public void start() throws Exception {
        ContentNode._node = null;
        Host.launch(null);
        plugin = StageHost.loading(Backend.HOST + "/index.html").getPlugin("ContentPlugin");
        assertTrue(Host.pumpUntil(() -> ContentNode.app() != null, 5000));
    }

    CallbackContext call(String action, Object... args) throws Exception {
        // A context with no callback id and no web view; the test only reads its status and
        // message once it finishes.
        CallbackContext cb = new CallbackContext(null, null);
        // execute must accept the action, and the result may arrive later, so the call waits up to
        // 10000 ms for the context to finish.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), cb));
        assertTrue(action, Host.pumpUntil(cb::isFinished, 10000));
        return cb;
    }

    static String state(CallbackContext cb, String urid) throws Exception {
        // loadContentState answers one object that maps each requested urid to its state.
        return ((JSONObject) cb.getMessage()).getString(urid);
    }

    @Test
    public void siteContentIsPreparedLoadedAndHandedToPages() throws Exception {
        byte[] note = Files.readAllBytes(new File(Host.backend().data, "content/note.txt").toPath());
        assertTrue(call("prepare", "logo.png").isOk());
        // loadContentState is called again on each poll until prepare has made logo.png ready.
        assertTrue(Host.pumpUntil(() -> "ready".equals(state(call("loadContentState",
                new JSONArray("['logo.png']")), "logo.png")), 5000));
        JSONObject logo = (JSONObject) call("load", "logo.png").getMessage();
        assertEquals("logo.png", logo.getString("fileName"));
        assertEquals("image/png", logo.getString("mimeType"));
        // A ready item is served from the app's own content URL, while note.txt, not yet loaded,
        // still points at the backend.
        assertEquals("http://__tortarix_content/content/logo.png", call("accessibleURL", "logo.png").getMessage());
        assertEquals(Backend.HOST + "/content/note.txt", call("accessibleURL", "note.txt").getMessage());

        // loadBase64 fetches note.txt, after which its state is ready as well; a name never
        // requested stays none.
        JSONObject loaded = (JSONObject) call("loadBase64", "note.txt").getMessage();
        assertEquals("note.txt", loaded.getString("fileName"));
        assertEquals(Base64.encodeToString(note, Base64.NO_WRAP), loaded.getString("base64"));
        CallbackContext states = call("loadContentState", new JSONArray("['note.txt','never.png']"));
        assertEquals("ready", state(states, "note.txt"));
        assertEquals("none", state(states, "never.png"));
    }

    @Test
    public void pageContentBecomesNewRecords() throws Exception {
        // Content created from base64 is ready at once and reads back as the same base64.
        JSONObject made = (JSONObject) call("createByBase64File", "aGVsbG8=", "txt").getMessage();
        assertEquals("ready", made.getString("state"));
        assertEquals("aGVsbG8=", ((JSONObject) call("loadBase64", made.getString("urid")).getMessage())
                .getString("base64"));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // createByFile copies the file and reports its name and its size in bytes, 3 here; reading
        // it back gives the base64 of those three bytes.
        JSONObject copied = (JSONObject) call("createByFile", photo.getPath()).getMessage();
        assertEquals("photo.jpg", copied.getString("fileName"));
        assertEquals(3, copied.getInt("size"));
        assertEquals("AQID", ((JSONObject) call("loadBase64", copied.getString("urid")).getMessage())
                .getString("base64"));
    }

    @Test
    public void unknownOrBadContentAnswersErrors() throws Exception {
        // An unknown urid fails with the text null as its message.
        CallbackContext unknown = call("load", "never.png");
        assertFalse(unknown.isOk());
        assertEquals("null", unknown.getMessage());
        // Malformed base64 fails with the exception's text as its message, starting with
        // IllegalArgumentException.
        CallbackContext bad = call("createByBase64File", "not base64!", "png");
        assertFalse(bad.isOk());
        assertTrue(bad.getMessage().toString().startsWith("java.lang.IllegalArgumentException"));
        // A failed fetch marks the item failed, and loadContentState then reports that state.
        CallbackContext missing = call("loadBase64", "missing.png");
        assertFalse(missing.isOk());
        assertEquals("failed", state(call("loadContentState", new JSONArray("['missing.png']")), "missing.png"));
        assertFalse(call("createByFile", "/no/such/file.jpg").isOk());
    }
}
