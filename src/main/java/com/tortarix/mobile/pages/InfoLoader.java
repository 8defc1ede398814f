/*
 * Loads the app's static configuration from the info.json and html.template assets and applies it
 * to other subsystems. The shared instance is built lazily by infoLoader. It reads assets from the
 * Application when one exists, otherwise from the BackendService, otherwise from neither. setToApp
 * then reads optional keys from info and passes each to its owner, such as Config, ContentNode,
 * OfflineAppManager, LanguageSupport and AdvLoadingManager.
 */
package com.tortarix.mobile.pages;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.adv_loading.AdvLoadingManager;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.debug.WeinreConnector;
import com.tortarix.mobile.notification.Config;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.util.DeviceReporter;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.LanguageSupport;
import com.tortarix.mobile.widget.JApplication;
import com.umeng.analytics.AnalyticsConfig;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InfoLoader {
    JSONObject info;
    String htmlTemplate;

    public static InfoLoader _infoLoader;

    public static InfoLoader infoLoader() {
        if (InfoLoader._infoLoader == null) {
            InfoLoader._infoLoader = new InfoLoader();
        }
        return InfoLoader._infoLoader;
    }

    /**
     * info and htmlTemplate start empty so that a failure still leaves defaults. Both assets are
     * opened before either is read, so if either cannot be opened, neither value is replaced. With
     * no context at all, "{}" is parsed and info stays empty.
     */
    public InfoLoader() {
        this.info = new JSONObject();
        this.htmlTemplate = "";
        try {
            String infoText = "{}";
            if (Application.app != null) {
                try (InputStream infoJSON = Application.app.getAssets().open("info.json");
                     InputStream template = Application.app.getAssets().open("html.template")) {
                    infoText = IOUtils.toString(infoJSON);
                    this.htmlTemplate = IOUtils.toString(template);
                }
            } else if (BackendService.globalService != null) {
                try (InputStream infoJSON = BackendService.globalService.getAssets().open("info.json");
                     InputStream template = BackendService.globalService.getAssets().open("html.template")) {
                    infoText = IOUtils.toString(infoJSON);
                    this.htmlTemplate = IOUtils.toString(template);
                }
            }
            JSONTokener jsonParser = new JSONTokener(infoText);
            this.info = (JSONObject) jsonParser.nextValue();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getInfo() {
        return this.info;
    }

    public String getHtmlTemplate() {
        return this.htmlTemplate;
    }

    /**
     * Each key is optional and handled on its own, so a missing or mistyped value is skipped or
     * printed without stopping the later keys.
     */
    public void setToApp() {
        if (this.info.has("im")) {
            // The host is applied only when im is an object that holds a host string.
            JSONObject imInfo = JSONReader.readJSONObject(this.info, "im", new JSONObject());
            String imDomain = JSONReader.readString(imInfo, "host", null);
            if (imDomain != null) {
                Config.setBaseURL(imDomain);
            }
        }
        String contentSite = JSONReader.readString(this.info, "content", null);
        if (contentSite != null) {
            ContentNode.setSite(contentSite);
        }
        if (this.info.has("weixin")) {
            JSONObject wxInfo = JSONReader.readJSONObject(this.info, "weixin", new JSONObject());
            String wxAppID = JSONReader.readString(wxInfo, "app_id", null);
            if (wxAppID != null) {
                Application.app.setWxAppID(wxAppID);
            }
        }
        // The key's presence alone turns forced debugging on, whatever its value, even false.
        if (this.info.has("force_debug")) {
            WeinreConnector.setForceDebug(true);
        }
        if (this.info.has("dm")) {
            try {
                String dm = this.info.getString("dm");
                DeviceReporter.setDm(dm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (this.info.has("offline")) {
            try {
                JSONObject offline = this.info.getJSONObject("offline");
                OfflineAppManager.manager().setConfig(offline);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (this.info.has("language")) {
            try {
                String language = this.info.getString("language");
                LanguageSupport.setCurrentLanguage(language);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // As with force_debug, any value here, even false, sets development mode.
        if (this.info.has("development")) {
            OfflineAppManager.manager().setDevelopment(true);
        }

        if (this.info.has("umeng")) {
            try {
                AnalyticsConfig.setAppkey(JApplication.globalContext(), this.info.getString("umeng"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (this.info.has("adv_loading")) {
            try {
                AdvLoadingManager.initManager(this.info.getJSONObject("adv_loading"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
