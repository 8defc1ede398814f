package com.tortarix.mobile.offline;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.util.WebViewUtil;
import com.tortarix.mobile.view.PreloadStage;
import com.tortarix.mobile.widget.JApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline web apps, configured by info.json's "offline" object:
 * {"name": {"path": "/name/", "package": "http://host/name.zip"}}. startLoadOfflineApp fetches each
 * zip into files/offline/name and then runs the callbacks that waited in callAfterInitialize. Pages
 * under a loaded app's path are then answered from that stored copy; an app whose package cannot be
 * fetched stays online.
 */
public class OfflineAppManager {
    public static String TAG = "OfflineAppManager";

    /**
     * Injects a page into the document already loaded in a preloaded stage: a base element for the
     * page URL, the page's head and body, then its scripts one after another.
     */
    static final String INJECT_JS = "(function(h,u){var d=new DOMParser().parseFromString(h,'text/html');"
            + "var b=document.createElement('base');b.href=u;document.head.appendChild(b);document.title=d.title;"
            + "var s=[].slice.call(d.querySelectorAll('script'));s.forEach(function(n){n.parentNode.removeChild(n);});"
            + "[].slice.call(d.head.childNodes).forEach(function(n){document.head.appendChild(document.importNode(n,true));});"
            + "document.body.innerHTML=d.body.innerHTML;"
            + "(function next(){var n=s.shift();if(!n)return;var e=document.createElement('script');"
            + "if(n.getAttribute('src')){e.src=n.getAttribute('src');e.onload=e.onerror=next;document.body.appendChild(e);}"
            + "else{e.text=n.text;document.body.appendChild(e);next();}})();})(%s,%s);";

    public static OfflineAppManager _manager;

    public static OfflineAppManager manager() {
        if (OfflineAppManager._manager == null) {
            OfflineAppManager._manager = new OfflineAppManager();
        }
        return OfflineAppManager._manager;
    }

    /** App name to {path prefix, package URL}. */
    Map<String, String[]> apps = new HashMap<>();
    /** Path prefix to stored folder, for the apps whose package was fetched. */
    volatile Map<String, File> loaded = new HashMap<>();
    boolean development = false;
    boolean started = false;
    boolean initialized = false;
    ArrayList<Runnable> waiting = new ArrayList<>();

    public void setConfig(JSONObject config) throws JSONException {
        Map<String, String[]> apps = new HashMap<>();
        Iterator<String> names = config.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject app = config.getJSONObject(name);
            String path = app.getString("path");
            apps.put(name, new String[]{path.endsWith("/") ? path : path + "/", app.getString("package")});
        }
        this.apps = apps;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public boolean isDevelopment() {
        return this.development;
    }

    public boolean isEnable() {
        return !this.apps.isEmpty();
    }

    /**
     * Fetches every package off the UI thread, once; the waiting callbacks then run on the main thread.
     */
    public void startLoadOfflineApp() {
        if (this.started) {
            return;
        }
        this.started = true;
        final File root = new File(JApplication.globalContext().getFilesDir(), "offline");
        Processor.getProcessor().execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, File> fetched = new HashMap<>();
                for (Map.Entry<String, String[]> app : apps.entrySet()) {
                    File dir = new File(root, app.getKey());
                    try {
                        fetchPackage(app.getValue()[1], dir);
                        fetched.put(app.getValue()[0], dir);
                    } catch (IOException e) {
                        Log.e(TAG, "offline app " + app.getKey() + " stays online: " + e);
                    }
                }
                JApplication.globalApplication().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loaded = fetched;
                        initialized = true;
                        ArrayList<Runnable> runs = waiting;
                        waiting = new ArrayList<>();
                        for (Runnable r : runs) {
                            r.run();
                        }
                    }
                });
            }
        });
    }

    void fetchPackage(String packageURL, File dir) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(packageURL).openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + packageURL);
            }
            FileUtils.deleteDirectory(dir);
            ZipInputStream zip = new ZipInputStream(conn.getInputStream());
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        IOUtils.copy(zip, out);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Runs the runnable at once when there is nothing to load or the loading is done; otherwise
     * after startLoadOfflineApp finishes.
     */
    public void callAfterInitialize(Runnable runnable) {
        if (!isEnable() || this.initialized) {
            runnable.run();
        } else {
            this.waiting.add(runnable);
        }
    }

    public boolean isOffline(String path) {
        return storedFile(path) != null;
    }

    /** The stored copy of a path (query and fragment dropped) under a loaded app, or null. */
    File storedFile(String path) {
        if (path == null) {
            return null;
        }
        String p = Uri.parse(path).getPath();
        for (Map.Entry<String, File> app : this.loaded.entrySet()) {
            if (p != null && p.startsWith(app.getKey())) {
                File file = new File(app.getValue(), p.substring(app.getKey().length()));
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Answers a request for a loaded app's file from the stored copy; null lets the default loader
     * run, as it always does in development mode.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        File file = this.development ? null : storedFile(url);
        if (file == null) {
            return null;
        }
        try {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            return new WebResourceResponse(mime, "utf-8", new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Puts the stored page of path into the document the stage has preloaded, resolving its links
     * against the page's own URL so its files come through shouldInterceptRequest.
     */
    public void injectWebAppToPreloadedStage(PreloadStage stage, String path) {
        File file = storedFile(path);
        if (file == null) {
            return;
        }
        try {
            String html = FileUtils.readFileToString(file, "utf-8");
            String url = stage.getAppSession().getURL(path);
            WebViewUtil.runJavascript(stage.getAppView(),
                    String.format(INJECT_JS, JSONObject.quote(html), JSONObject.quote(url)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
