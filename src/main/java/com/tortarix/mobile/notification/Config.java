package com.tortarix.mobile.notification;

/**
 * Where the notification (IM) server lives: info.json's im.host.
 */
public class Config {
    static String baseURL;

    public static void setBaseURL(String url) {
        baseURL = url;
    }
}
