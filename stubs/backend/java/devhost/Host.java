/*
 * The host's part of a run, shared by the tests and the start command: starts the backend stand-in,
 * launches the launcher activity as Android would, pumps the main looper (which Robolectric pauses)
 * and opens the activities that the app asked to start.
 */
package devhost;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.InfoLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public interface Condition {
        boolean met() throws Exception;
    }

    public static Backend backend() {
        try {
            return Backend.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the backend and launches the launcher activity with the given intent (or a plain MAIN one). */
    public static ActivityController<Application> launch(Intent intent) {
        backend();
        InfoLoader._infoLoader = null;
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), Application.class);
        return Robolectric.buildActivity(Application.class, intent).setup();
    }

    /** Launches the app with a plain MAIN intent and waits for the session its start action opens. */
    public static AppSession session() {
        launch(null);
        if (!pumpUntil(() -> ApplicationStack.stack().currentAppSession() != null, 5000)) {
            throw new IllegalStateException("the app opened no session");
        }
        return ApplicationStack.stack().currentAppSession();
    }

    /**
     * Pumps the main looper until the condition holds or ms pass; returns whether it holds. The
     * paused clock is moved on with real time, so delayed posts and retries come due as on a device.
     */
    public static boolean pumpUntil(Condition condition, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            try {
                if (condition.met()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Pumps the main looper for ms. */
    public static void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    /**
     * The WebView engine's part: reports each stage page that has loaded something new as finished,
     * through the WebViewClient the app installed. Returns how many it reported.
     */
    public static int finishPages() {
        int n = 0;
        if (ApplicationStack.stack() == null) {
            return 0;
        }
        for (WebView view : ApplicationStack.stack().getWebViewManager().getWebViews()) {
            ShadowWebView shadow = shadowOf(view);
            String url = shadow.getLastLoadedUrl();
            if (url == null && shadow.getLastLoadDataWithBaseURL() != null) {
                url = shadow.getLastLoadDataWithBaseURL().baseUrl;
            }
            Object loaded = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL() : url;
            if (loaded != null && FINISHED.get(view) != loaded) {
                FINISHED.put(view, loaded);
                shadow.getWebViewClient().onPageFinished(view, url);
                n++;
            }
        }
        return n;
    }

    static final Map<WebView, Object> FINISHED = new WeakHashMap<>();

    /** The next activity intent the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the run's background work as the end of the process would, so no retry outlives a test. */
    public static void stop() {
        Processor.getProcessor().getThreadPool().shutdownNow();
        Processor.getProcessor().handler().getLooper().quit();
    }
}
