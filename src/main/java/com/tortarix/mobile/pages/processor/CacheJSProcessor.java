/*
 * Posts the session cache manager's local report to a session URL, then applies the JSON array the
 * server returns as cache updates. It then saves the cache to disk and runs the "done" action. The
 * session comes from "session_name", or from the current app session when that key is absent. A
 * progress message shows from before the request until the update succeeds; parse or update
 * failures and network errors all go to reRun through Processor's executor.
 */
package com.tortarix.mobile.pages.processor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringResponse;
import com.android.volley.toolbox.StringResponseRequest;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.NetworkQueueManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//args like this:
// {session_name, path, message, done}

public class CacheJSProcessor extends ActionProcessor {

    public CacheJSProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {

        String sessionName = readStringFromArgs("session_name", null);
        // A named session is loaded with AppSession.loadByName. The variable is final because both
        // listeners below capture it.
        final AppSession appSession = sessionName == null ? ApplicationStack.stack().currentAppSession() : AppSession.loadByName(sessionName);
        String path = readStringFromArgs("path", null);
        // Only "message" has a non-null default; "path" and "done" default to null.
        String message = readStringFromArgs("message", "刷新缓存");
        final JSONObject done = readJSONObjectFromArgs("done", null);

        showProgress(message);
        // The request body is the string form of generateLocalReport(). The server sees the
        // client's current cache state and replies with the changes to apply.
        StringResponseRequest stringRequest = new StringResponseRequest(Request.Method.POST, appSession.getURL(path),
                appSession.cacheManager.generateLocalReport().toString(),
                new Response.Listener<StringResponse>() {
                    @Override
                    public void onResponse(final StringResponse stringResponse) {
                        // Body parsing, the cache update and the disk save are handed to
                        // Processor's executor instead of running inside the response callback.
                        Processor.getProcessor().execute(new Runnable() {
                            @Override
                            public void run() {
                                final String responseText = stringResponse.getBody();
                                JSONTokener jsonTokener = new JSONTokener(responseText);

                                try {
                                    // The body must be a JSON array. A JSON object or any other
                                    // value fails this cast and reaches the catch, as does a parse
                                    // error.
                                    JSONArray resp = (JSONArray)jsonTokener.nextValue();
                                    appSession.cacheManager.updateByResp(resp);
                                    // The save runs only after updateByResp returns. The progress
                                    // is dismissed and "done" runs only once the new cache has
                                    // been written.
                                    appSession.saveCacheToDisk();
                                    dismissProgress();
                                    new PageSupport().processAction(done);
                                } catch (Exception e) {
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
                Processor.getProcessor().execute(new Runnable() {
                    @Override
                    public void run() {
                        reRun();
                    }
                });
            }
        });

        // Session headers are attached before the request is queued; the request only goes out
        // once it is added to the app queue.
        Map<String, String> headers = appSession.getHeaders();
        stringRequest.setHttpHeaders(headers);
        NetworkQueueManager.appQueue().add(stringRequest);


    }
}
