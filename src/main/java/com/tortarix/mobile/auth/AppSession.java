/*
 * Keeps one AppSession per name in a static map and persists each session's state as JSON text in
 * JLocalStorage under "app_session_" plus the name. A new instance first builds its CacheManager,
 * which reads its own file, then restores the rest. Each setter and clear() writes the whole state
 * back at once through flushQuietly, which logs JSON errors instead of throwing. The URL cache is
 * saved separately through saveCacheToDisk. getHeaders turns the held token and CSRF into request
 * headers.
 */
package com.tortarix.mobile.auth;

import android.util.Log;

import com.tortarix.mobile.asset_cache.Asset;
import com.tortarix.mobile.util.JLocalStorage;
import com.tortarix.mobile.widget.JApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named server session: host, token, CSRF, memo, native page assets and the URL cache. One
 * instance per name within a run; its state is saved in JLocalStorage and restored on load.
 */
public class AppSession {
    public static final String TOKEN_HEADER = "NativePages-Token";
    public static final String CSRF_HEADER = "NativePages-CSRF";
    static final String STORE_PREFIX = "app_session_";
    static final Map<String, AppSession> sessions = new HashMap<String, AppSession>();
    /**
     * The globalContext() value the map was filled under, compared by identity.
     */
    static Object sessionsOwner;

    String name;
    String host;
    String token;
    String csrf;
    public JSONObject memo;
    public List<Asset> assets;
    public CacheManager cacheManager;

    public static synchronized AppSession loadByName(String name) {
        // Sessions live as long as the application instance; a new start reloads them from disk.
        if (sessionsOwner != JApplication.globalContext()) {
            // Dropping the old instances forces every name to be rebuilt, and so reread from disk,
            // under the new application context.
            sessions.clear();
            sessionsOwner = JApplication.globalContext();
        }
        AppSession session = sessions.get(name);
        if (session == null) {
            session = new AppSession(name);
            sessions.put(name, session);
        }
        return session;
    }

    AppSession(String name) {
        this.name = name;
        this.memo = new JSONObject();
        this.assets = new ArrayList<Asset>();
        // The cache manager is built before restore() and does not depend on host at construction,
        // so this order is safe; host is read only later, in lookups.
        this.cacheManager = new CacheManager(this);
        this.restore();
    }

    void restore() {
        String saved = JLocalStorage.storage().get(STORE_PREFIX + this.name);
        if (saved == null) {
            return;
        }
        try {
            JSONObject state = new JSONObject(saved);
            // Android's JSONObject.put with a null value removes the key, so a null host, token or
            // CSRF is absent from the saved text and comes back as null through the fallback.
            this.host = state.optString("host", null);
            this.token = state.optString("token", null);
            this.csrf = state.optString("csrf", null);
            this.memo = state.optJSONObject("memo") == null ? new JSONObject() : state.getJSONObject("memo");
            JSONArray list = state.optJSONArray("assets");
            for (int i = 0; list != null && i < list.length(); i++) {
                // The empty map means an asset's source comes only from its saved "source" key; an
                // asset saved with a null source restores with null.
                this.assets.add(Asset.decodeFromJSON(list.getJSONObject(i), new HashMap<String, String>()));
            }
        } catch (JSONException e) {
            // On a parse error, fields and assets read before the failing one keep their restored
            // values; the rest stay at their defaults.
            Log.e("AppSession", "Saved session unreadable: " + this.name, e);
        }
    }

    /**
     * Saves host, token, CSRF, memo and assets under the session's name.
     */
    public synchronized void flush() throws JSONException {
        JSONObject state = new JSONObject();
        state.put("host", this.host);
        state.put("token", this.token);
        state.put("csrf", this.csrf);
        state.put("memo", this.memo);
        JSONArray list = new JSONArray();
        for (Asset asset : this.assets) {
            list.put(asset.toJSON());
        }
        state.put("assets", list);
        // Overwrites the whole saved state under the same key that restore() reads.
        JLocalStorage.storage().save(STORE_PREFIX + this.name, state.toString());
    }

    void flushQuietly() {
        try {
            this.flush();
        } catch (JSONException e) {
            Log.e("AppSession", "Session not saved: " + this.name, e);
        }
    }

    public void saveCacheToDisk() throws Exception {
        this.cacheManager.saveToDisk();
    }

    /**
     * Drops token, CSRF, memo, assets and cache, in memory and on disk. The host stays.
     */
    public synchronized void clear() {
        this.token = null;
        this.csrf = null;
        this.memo = new JSONObject();
        this.assets.clear();
        // Also deletes the session's cache file, not just the in-memory entries.
        this.cacheManager.clear();
        // Writes the emptied state with the host still in it.
        this.flushQuietly();
    }

    public String getName() {
        return this.name;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
        this.flushQuietly();
    }

    public String getURL(String path) {
        return path == null ? this.host : this.host + path;
    }

    public String getCsrf() {
        return this.csrf;
    }

    public void setNewCSRF(String csrf) {
        this.csrf = csrf;
        this.flushQuietly();
    }

    public void setNewToken(String token) {
        this.token = token;
        this.flushQuietly();
    }

    /**
     * The token and CSRF the session holds, under the header names the server replies with.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Each header is added only when its value is set, so a fresh session yields an empty map.
        if (this.token != null) {
            headers.put(TOKEN_HEADER, this.token);
        }
        if (this.csrf != null) {
            headers.put(CSRF_HEADER, this.csrf);
        }
        return headers;
    }
}
