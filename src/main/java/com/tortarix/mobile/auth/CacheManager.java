/*
 * Maps each URL the server named to an Entry holding md5, optional mime type and body text, kept
 * in the files directory under session_cache/<session name>.json. The constructor loads that file.
 * generateLocalReport and updateByResp form the exchange with the server: the report sends url ->
 * md5, and the reply replaces the whole map. lookup tries the URL as given, then the URL with the
 * session host stripped, and webResp turns the match into a WebView response. Every access to the
 * map is synchronized on the instance.
 */
package com.tortarix.mobile.auth;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.tortarix.mobile.widget.JApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session's URL cache. The device reports url -> md5 of what it holds; the server answers with
 * the full list of entries {url, md5[, mime, content]}, sending content only where the device's
 * md5 differs. Entries are keyed by the URL the server gave (a path on the session's host or a
 * full URL) and answer the WebView's requests for those URLs.
 */
public class CacheManager {
    static final Charset UTF8 = Charset.forName("UTF-8");

    static class Entry {
        String md5;
        String mime;
        String content;
    }

    final AppSession session;
    /**
     * Replaced wholesale by updateByResp and clear rather than edited in place, so only the
     * reference changes.
     */
    Map<String, Entry> entries = new HashMap<String, Entry>();

    CacheManager(AppSession session) {
        this.session = session;
        this.loadFromDisk();
    }

    File cacheFile() {
        File dir = new File(JApplication.globalContext().getFilesDir(), "session_cache");
        return new File(dir, this.session.getName() + ".json");
    }

    synchronized void loadFromDisk() {
        File file = this.cacheFile();
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject saved = new JSONObject(FileUtils.readFileToString(file, UTF8));
            Iterator<String> urls = saved.keys();
            while (urls.hasNext()) {
                String url = urls.next();
                // A malformed entry throws and ends the loop; entries read before it stay in the
                // map.
                this.entries.put(url, decode(saved.getJSONObject(url)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    static Entry decode(JSONObject item) throws JSONException {
        Entry entry = new Entry();
        entry.md5 = item.getString("md5");
        // mime is optional, while md5 and content are required; without either, decode throws
        // JSONException.
        entry.mime = item.optString("mime", null);
        entry.content = item.getString("content");
        return entry;
    }

    public synchronized void saveToDisk() throws IOException, JSONException {
        JSONObject saved = new JSONObject();
        for (Map.Entry<String, Entry> e : this.entries.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("md5", e.getValue().md5);
            // A null mime leaves the key out, which decode reads back as null.
            item.put("mime", e.getValue().mime);
            item.put("content", e.getValue().content);
            saved.put(e.getKey(), item);
        }
        // Rewrites the whole file. Commons IO creates the session_cache directory when it is
        // missing.
        FileUtils.writeStringToFile(this.cacheFile(), saved.toString(), UTF8);
    }

    public synchronized void clear() {
        this.entries = new HashMap<String, Entry>();
        FileUtils.deleteQuietly(this.cacheFile());
    }

    /**
     * What the device holds: url -> md5.
     */
    public synchronized JSONObject generateLocalReport() {
        JSONObject report = new JSONObject();
        try {
            for (Map.Entry<String, Entry> e : this.entries.entrySet()) {
                report.put(e.getKey(), e.getValue().md5);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return report;
    }

    /**
     * The reply is the whole list: entries it does not name are dropped, entries without
     * content keep the stored body when the md5 still matches.
     */
    public void updateByResp(JSONArray resp) throws JSONException {
        // Builds the new map aside and assigns it only at the end, so a JSONException mid-reply
        // leaves the old entries untouched.
        Map<String, Entry> updated = new HashMap<String, Entry>();
        synchronized (this) {
            for (int i = 0; i < resp.length(); i++) {
                JSONObject item = resp.getJSONObject(i);
                String url = item.getString("url");
                Entry old = this.entries.get(url);
                if (item.has("content")) {
                    updated.put(url, decode(item));
                } else if (old != null && old.md5.equals(item.getString("md5"))) {
                    updated.put(url, old);
                }
            }
            this.entries = updated;
        }
    }

    synchronized Entry lookup(String url) {
        Entry entry = this.entries.get(url);
        String host = this.session.getHost();
        if (entry == null && host != null && url.startsWith(host)) {
            entry = this.entries.get(url.substring(host.length()));
        }
        return entry;
    }

    public boolean shouldLoadFromCache(CordovaWebView view, String url) {
        // True exactly when webResp would return a response for this URL.
        return this.lookup(url) != null;
    }

    public WebResourceResponse webResp(String url) {
        Entry entry = this.lookup(url);
        if (entry == null) {
            return null;
        }
        String mime = entry.mime;
        if (mime == null) {
            // Guesses from the URL's extension, e.g. ".../x.css" gives "text/css"; this may still
            // be null for unknown extensions.
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        }
        // The stored text is re-encoded as UTF-8, matching the declared encoding.
        return new WebResourceResponse(mime, "utf-8", new ByteArrayInputStream(entry.content.getBytes(UTF8)));
    }
}
