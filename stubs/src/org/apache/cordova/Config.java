// Stand-in for Apache Cordova 3.x org.apache.cordova.Config (only the members this app calls).
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's res/xml/config.xml: the plugin classes by feature name and the allowed origins.
 */
public class Config {
    private static final HashMap<String, String> plugins = new HashMap<String, String>();
    private static final ArrayList<String> origins = new ArrayList<String>();

    /**
     * Reads only feature/param and access tags, and skips the preferences and start page that
     * Cordova's Config.init also loads.
     */
    public static synchronized void init(Activity action) {
        int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
        if (id == 0) {
            LOG.e("Config", "res/xml/config.xml is missing");
            return;
        }
        plugins.clear();
        origins.clear();
        XmlResourceParser xml = action.getResources().getXml(id);
        try {
            String feature = null;
            int event = xml.getEventType();
            while (event != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    String tag = xml.getName();
                    if (tag.equals("feature")) {
                        feature = xml.getAttributeValue(null, "name");
                    } else if (tag.equals("param") && feature != null
                            && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                        plugins.put(feature, xml.getAttributeValue(null, "value"));
                    } else if (tag.equals("access")) {
                        origins.add(xml.getAttributeValue(null, "origin"));
                    }
                }
                event = xml.next();
            }
        } catch (Exception e) {
            LOG.e("Config", "Error parsing config.xml: " + e);
        } finally {
            xml.close();
        }
    }

    public static synchronized String getPluginClass(String service) {
        return plugins.get(service);
    }

    /**
     * An origin "*" allows every URL; any other origin allows the URLs that start with it.
     */
    public static synchronized boolean isUrlWhiteListed(String url) {
        // This is a plain prefix match with "*" as the only wildcard, whereas Cordova parses each
        // origin into scheme and host patterns.
        for (String origin : origins) {
            if (origin.equals("*") || url.startsWith(origin)) {
                return true;
            }
        }
        return false;
    }
}
