package com.tortarix.mobile.pages.processor;

import android.content.Intent;
import android.net.Uri;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;

import org.json.JSONObject;

/**
 * Opens the package at args "url" (a path is taken on the current session's host) for the system
 * to download and install.
 */
public class InstallAppProcessor extends ActionProcessor {
    public InstallAppProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String url = args.getString("url");
        if (url.startsWith("/")) {
            url = ApplicationStack.stack().currentAppSession().getURL(url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.app.startActivity(intent);
    }
}
