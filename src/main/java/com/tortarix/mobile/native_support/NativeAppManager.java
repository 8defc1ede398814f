package com.tortarix.mobile.native_support;

import com.tortarix.mobile.buz.session.SessionApp;
import com.tortarix.mobile.buz.tortarix_catalog.TortarixCatalogApp;
import com.tortarix.mobile.buz.tortarix_catalog.TortarixCatalogNode;

import org.json.JSONObject;

/**
 * Knows the page paths that open a native screen. The path's query is ignored when matching,
 * letter case too: LOGIN_PATH opens SessionApp, CATALOG_PATH TortarixCatalogApp and NODE_PATH
 * (with ?id=..&node_type=..&shop_id=..) TortarixCatalogNode.
 */
public class NativeAppManager {
    public static final String LOGIN_PATH = "/nebula_mobile/fast_mobile_auth.html";
    public static final String CATALOG_PATH = "/tortarix_catalog/apps/index.html";
    public static final String NODE_PATH = "/tortarix_catalog/apps/node.html";

    static NativeAppManager _manager;

    public static synchronized NativeAppManager manager() {
        if (_manager == null) {
            _manager = new NativeAppManager();
        }
        return _manager;
    }

    public boolean isNativeAppSupport(JSONObject args) {
        return nativeApp(args.optString("path", null), args) != null;
    }

    /**
     * Starts the native screen of path; a path that has none is ignored.
     */
    public void startNativeApp(String path, JSONObject args) {
        NativeApp app = nativeApp(path, args);
        if (app != null) {
            app.startNativeApp();
        }
    }

    NativeApp nativeApp(String path, JSONObject args) {
        if (path == null) {
            return null;
        }
        int q = path.indexOf('?');
        String page = q < 0 ? path : path.substring(0, q);
        if (page.equalsIgnoreCase(LOGIN_PATH)) {
            return new SessionApp(args);
        } else if (page.equalsIgnoreCase(CATALOG_PATH)) {
            return new TortarixCatalogApp(args);
        } else if (page.equalsIgnoreCase(NODE_PATH)) {
            return new TortarixCatalogNode(args);
        }
        return null;
    }
}
