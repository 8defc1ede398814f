/*
 * The start command (see README): launches the app under Robolectric against the backend stand-in,
 * does the host's part only, and prints what each screen shows. Run for start.seconds (default 15).
 */
package devhost;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        show(Host.launch(null).get());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 15);
        while (System.currentTimeMillis() < end) {
            Host.pump(100);
            Host.finishPages();
            Intent next = Host.nextStarted();
            if (next != null && next.getComponent() != null) {
                show(Host.open(next).get());
            } else if (next != null) {
                System.out.println("== (outside the app) " + next);
            }
        }
    }

    static void show(Activity activity) {
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + title);
        print(activity.getWindow().getDecorView(), "   ");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url == null && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                url = shadowOf((WebView) view).getLastLoadDataWithBaseURL().baseUrl;
            }
            System.out.println(indent + "[page] " + url);
            System.out.println(indent + pageText(url));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** What the WebView engine would show of a page: its text without the markup. */
    static String pageText(String url) {
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(Backend.readAll(in), StandardCharsets.UTF_8);
            // Unlike a WebView, this runs no script and decodes no entities, so text a page writes
            // from script is missing and an entity such as &amp; appears as written.
            return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                    .replaceAll("\\s+", " ").trim();
        } catch (Exception e) {
            return "(" + e + ")";
        }
    }
}
