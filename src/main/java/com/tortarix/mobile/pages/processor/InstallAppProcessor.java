package com.tortarix.mobile.pages.processor;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;

/**
 * Starts Android's installer for the package file at args "path" (in the app's files or cache).
 * With args "url" (a path is taken on the current session's host) the package is fetched first,
 * into the cache.
 */
public class InstallAppProcessor extends ActionProcessor {
    public InstallAppProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String url = JSONReader.readString(args, "url", null);
        File apk;
        if (url == null) {
            apk = new File(args.getString("path"));
        } else {
            if (url.startsWith("/")) {
                url = ApplicationStack.stack().currentAppSession().getURL(url);
            }
            apk = new File(Application.app.getCacheDir(), "install.apk");
            FileUtils.copyURLToFile(new URL(url), apk, 10 * 1000, 60 * 1000);
        }
        Uri uri = FileProvider.getUriForFile(Application.app, Application.app.getPackageName() + ".files", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Application.app.startActivity(intent);
    }
}
