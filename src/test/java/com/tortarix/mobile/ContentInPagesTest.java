/*
 * Checks how the WebViewClient that a stage installs answers content requests. Setup resets the
 * ContentNode singleton, launches the app, starts loading the index page and waits for
 * ContentNode.app(). The tests then call shouldInterceptRequest directly. They compare the
 * returned bytes with the backend's files and count how often the backend was asked for each file.
 */
package com.tortarix.mobile;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.view.StageHost;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Content in pages: the WebView's requests for content, as the engine hands them to the client the
 * stage installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentInPagesTest {
    Backend backend;
    CordovaWebView view;
    WebViewClient client;

    @Before
    public void start() {
        // Clearing the static node makes each test wait for a fresh ContentNode rather than reuse
        // one left by an earlier test.
        ContentNode._node = null;
        backend = Host.backend();
        backend.requests.clear();
        Host.launch(null);
        view = StageHost.loading(Backend.HOST + "/index.html");
        client = shadowOf(view).getWebViewClient();
        // Content requests need the node, so setup blocks for up to 5 s until it exists.
        assertTrue(Host.pumpUntil(() -> ContentNode.app() != null, 5000));
    }

    /**
     * Reads the bytes the backend serves for content/<name>, which is the expected body of a
     * response.
     */
    byte[] site(String name) throws Exception {
        return Files.readAllBytes(new File(backend.data, "content/" + name).toPath());
    }

    @Test
    public void contentUrlIsAnsweredWithTheStoredFile() throws Exception {
        WebResourceResponse resp = client.shouldInterceptRequest(view, "http://__tortarix_content/content/logo.png");
        assertEquals("image/png", resp.getMimeType());
        assertArrayEquals(site("logo.png"), IOUtils.toByteArray(resp.getData()));
        // A different directory with the same file name gets the same bytes. The count below shows
        // the backend was asked for the file only once across both requests.
        resp = client.shouldInterceptRequest(view, "http://__tortarix_content/any/logo.png");
        assertArrayEquals(site("logo.png"), IOUtils.toByteArray(resp.getData()));
        assertEquals(1, backend.requestsTo("/content/logo.png").size());

        // A file the backend lacks yields null, which lets the WebView load the URL itself.
        assertNull(client.shouldInterceptRequest(view, "http://__tortarix_content/content/missing.png"));
    }

    @Test
    public void contentSiteUrlIsPreparedThenAnsweredFromTheStore() throws Exception {
        String url = Backend.HOST + "/content/note.txt";
        // The first request for a backend /content URL gets no answer. The test then waits until
        // load("note.txt") reports ready, and only the second request is answered from the store.
        assertNull(client.shouldInterceptRequest(view, url));
        assertTrue(Host.pumpUntil(() -> ContentNode.app().load("note.txt").isReady(), 5000));
        WebResourceResponse resp = client.shouldInterceptRequest(view, url);
        assertArrayEquals(site("note.txt"), IOUtils.toByteArray(resp.getData()));
        assertEquals(1, backend.requestsTo("/content/note.txt").size());
    }
}
