/*
 * Fetches a JSON object from a session path and dispatches that object itself as the next action
 * through PageSupport, so the reply decides what runs after the request. It follows the same
 * pattern as the other network processors here: session selection, the 2xx-or-403 acceptance rule,
 * the "NativePages-CSRF" header update and the reRun path on failures. Unlike them, it reports
 * "NetGetStart" before anything else, turns off response caching and sets an explicit retry
 * policy.
 */
package com.tortarix.mobile.pages.processor;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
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
import com.tortarix.mobile.widget.JApplication;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

//args like this:
//{"path":"x", "message":"...", "session_name":"..."}

public class NetGetProcessor extends ActionProcessor {

    public NetGetProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // The start is reported before "path" is read, so a missing path still records a start
        // with no matching finish.
        JApplication.globalApplication().reportFrom("NetGetStart");
        // "path" is required; getString throws JSONException when it is absent.
        final String path = args.getString("path");

        final String sessionName = args.has("session_name") ? args.getString("session_name") : null;

        // showing progress
        String message = args.has("message") ? args.getString("message") : null;
        if (message == null) {
            // The default message is the package string resource named "app_loading", read through
            // the base class's packageHelper.
            message = packageHelper.stringText("app_loading");
        }

        showProgress(message);


        // When no session is found, the progress is shown and nothing is requested.
        AppSession appSession = sessionName == null ? ApplicationStack.stack().currentAppSession() : AppSession.loadByName(sessionName);
        if (appSession != null) {
            StringResponseRequest stringRequest = new StringResponseRequest(appSession.getURL(path),
                    new Response.Listener<StringResponse>() {
                        @Override
                        public void onResponse(StringResponse stringResponse) {
                            NetworkResponse networkResponse = stringResponse.getNetworkResponse();
                            int respCode = networkResponse.statusCode;
                            // Example: status 200 or 403 reaches the parser, while 404 or 500 goes
                            // to reRun.
                            if ((respCode >= 200 && respCode < 300) || respCode == 403) {
                                String responseText = stringResponse.getBody();
                                JSONTokener jsonTokener = new JSONTokener(responseText);

                                try {
                                    // If the body fails to parse or is not an object, no CSRF
                                    // value is stored and no action runs.
                                    JSONObject resp = (JSONObject)jsonTokener.nextValue();
                                    String newCSRF = networkResponse.headers.get("NativePages-CSRF");
                                    if (newCSRF != null) {
                                        Log.e("Cookie", "SET CSRF");
                                        appSession.setNewCSRF(newCSRF);
                                    }
                                    // Pairs with the "NetGetStart" report at the top of process.
                                    JApplication.globalApplication().reportFrom("NetGetFinish");
                                    dismissProgress();
                                    // The whole response object is handed to processAction, so the
                                    // server's reply must have the shape of an action.
                                    new PageSupport().processAction(resp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Processor.getProcessor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            reRun();
                                        }
                                    });
                                }
                            } else {
                                Processor.getProcessor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        reRun();
                                    }
                                });
                            }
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

            Map<String, String> headers = appSession.getHeaders();
            stringRequest.setHttpHeaders(headers);
            // Caching is turned off so each call reaches the server rather than being answered
            // from a cached reply.
            stringRequest.setShouldCache(false);
            // Volley's DefaultRetryPolicy takes an initial timeout in milliseconds, a retry count
            // and a backoff multiplier. Here those are 10000 ms, up to 3 retries and a multiplier
            // of 1.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000,3,1));
            NetworkQueueManager.appQueue().add(stringRequest);
        }

    }
}
