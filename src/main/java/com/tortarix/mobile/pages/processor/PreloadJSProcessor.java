/*
 * Sends the session's asset names and MD5 hashes to the server, then replaces the session's asset
 * list with the assets decoded from the JSON array it returns. Each new asset is built by
 * Asset.decodeFromJSON using a name-to-source map taken from the old list. The list is then
 * flushed through the session and the required "done" action runs. Parsing and list replacement
 * happen on Processor's executor. JSON, reflection and cast failures, along with network errors,
 * go to reRun.
 */
package com.tortarix.mobile.pages.processor;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringResponse;
import com.android.volley.toolbox.StringResponseRequest;
import com.tortarix.mobile.asset_cache.Asset;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.NetworkQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// args like this:
//      {"path":"/xx", "message":"...", "done": {xxx}, "session_name":"..."}

public class PreloadJSProcessor extends ActionProcessor {
    public PreloadJSProcessor(JSONObject args) {
        super(args);
    }

    @Override
    public void process() throws Exception {
        // "path" is required and throws JSONException when missing.
        final String path = args.getString("path");

        // "done" is required; fails early when it is missing
        final JSONObject done = args.getJSONObject("done");
        // "message" falls back to a fixed default. "session_name" defaults to null, which selects
        // the current app session.
        final String message = readStringFromArgs("message", "初始化");
        final String sessionName = readStringFromArgs("session_name", null);

        showProgress(message);

        final AppSession appSession = sessionName == null ? ApplicationStack.stack().currentAppSession() : AppSession.loadByName(sessionName);
        // Maps each current asset name to its source so decodeFromJSON can resolve sources for the
        // new entries. It is final because the listener reads it.
        final HashMap<String, String> nameAndSource = new HashMap<String, String>();
        JSONObject params = new JSONObject();
        // These fixed entries share one object with the asset hashes, so an asset named "ua" or
        // "cordova_version" would overwrite them.
        params.put("ua", "android");
        params.put("cordova_version", "3_1_0");

        // Adds one entry per asset, mapping name to MD5. If two assets share a name, the later
        // one's source and hash win in both maps.
        for(Asset asset: appSession.assets) {
            nameAndSource.put(asset.getName(), asset.getSource());
            params.put(asset.getName(), asset.getMd5());
        }

        final JSONObject realParams = new JSONObject();
        // Everything is wrapped under "native_pages". For example, one asset "a.js" with hash "h1"
        // gives {"native_pages":{"ua":"android","cordova_version":"3_1_0","a.js":"h1"}}.
        realParams.put("native_pages", params);

        StringResponseRequest stringRequest = new StringResponseRequest(Request.Method.POST, appSession.getURL(path), realParams.toString(),
                new Response.Listener<StringResponse>() {
                    @Override
                    public void onResponse(final StringResponse stringResponse) {
                        // Decoding and list replacement are handed to Processor's executor rather
                        // than done in the response callback.
                        Processor.getProcessor().execute(new Runnable() {
                            @Override
                            public void run() {
                                final String responseText = stringResponse.getBody();
                                JSONTokener jsonTokener = new JSONTokener(responseText);

                                try {
                                    // The cast demands a JSON array. An object body throws
                                    // ClassCastException, which the catch below handles.
                                    JSONArray resp = (JSONArray)jsonTokener.nextValue();

                                    NetworkResponse networkResponse = stringResponse.getNetworkResponse();
                                    // The CSRF value is updated only after the body has parsed as
                                    // an array.
                                    String newCSRF = networkResponse.headers.get("NativePages-CSRF");
                                    if (newCSRF != null) {
                                        Log.e("Cookie", "SET CSRF");
                                        appSession.setNewCSRF(newCSRF);
                                    }

                                    List<Asset> assets = new ArrayList<Asset>();
                                    for(int i = 0; i < resp.length(); ++i) {
                                        JSONObject asset = resp.getJSONObject(i);
                                        // decodeFromJSON can throw JSONException or a
                                        // ReflectiveOperationException, and either one stops the
                                        // loop.
                                        assets.add(Asset.decodeFromJSON(asset, nameAndSource));
                                    }
                                    // The list is replaced and flushed, and "done" runs, only after
                                    // every entry decodes. A failure partway through keeps the old
                                    // list and retries.
                                    appSession.assets.clear();
                                    appSession.assets.addAll(assets);
                                    appSession.flush();
                                    dismissProgress();
                                    new PageSupport().processAction(done);
                                } catch (JSONException | ReflectiveOperationException | ClassCastException e) {
                                    e.printStackTrace();
                                    Processor.getProcessor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            reRun();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors skip parsing and go to reRun on Processor's executor.
                Processor.getProcessor().execute(new Runnable() {
                    @Override
                    public void run() {
                        reRun();
                    }
                });
            }
        });

        // Headers are read from the session when the request is built, before the queue sends it.
        Map<String, String> headers = appSession.getHeaders();
        stringRequest.setHttpHeaders(headers);
        NetworkQueueManager.appQueue().add(stringRequest);
    }
}
