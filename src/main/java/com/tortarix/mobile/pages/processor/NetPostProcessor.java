/*
 * Posts the "params" object as a JSON string to a session path and dispatches the JSON object in
 * the reply as the next action. It follows the same pattern as NetGetProcessor for session choice,
 * the 2xx-or-403 rule, the CSRF header update and the reRun handling of bad statuses, parse errors
 * and network errors. On success it reports only "NetGetFinish", with no start report. It sets no
 * cache or retry options of its own.
 */
package com.tortarix.mobile.pages.processor;

import android.util.Log;

import com.android.volley.NetworkResponse;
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
import com.tortarix.mobile.widget.JApplication;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

// NetPost {path, message, params, session_name}


public class NetPostProcessor extends ActionProcessor {
    public NetPostProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {

        // "path" is required and throws JSONException when missing; "session_name" and "message"
        // are optional.
        final String path = args.getString("path");
        final String sessionName = args.has("session_name") ? args.getString("session_name") : null;
        // When "params" is missing it falls back to an empty object, so the body sent is "{}".
        final JSONObject params = readJSONObjectFromArgs("params", new JSONObject());

        // showing progress
        String message = args.has("message") ? args.getString("message") : null;
        if (message == null) {
            message = packageHelper.stringText("app_loading");
        }

        showProgress(message);

        // When no session is found, progress is shown and no request goes out.
        AppSession appSession = sessionName == null ? ApplicationStack.stack().currentAppSession() : AppSession.loadByName(sessionName);
        if (appSession != null) {
            // Uses the POST method with params.toString() as the body; headers come from the
            // session below.
            StringResponseRequest stringRequest = new StringResponseRequest(Request.Method.POST, appSession.getURL(path),
                    params.toString(),
                    new Response.Listener<StringResponse>() {
                        @Override
                        public void onResponse(StringResponse stringResponse) {
                            NetworkResponse networkResponse = stringResponse.getNetworkResponse();
                            int respCode = networkResponse.statusCode;
                            // For example, 200 and 403 replies are parsed, while 404 and 500 go to
                            // reRun.
                            if ((respCode >= 200 && respCode < 300) || respCode == 403) {
                                String responseText = stringResponse.getBody();
                                JSONTokener jsonTokener = new JSONTokener(responseText);

                                try {
                                    // The body must be a JSON object. Arrays and other values
                                    // throw ClassCastException and reach the catch.
                                    JSONObject resp = (JSONObject)jsonTokener.nextValue();
                                    String newCSRF = networkResponse.headers.get("NativePages-CSRF");
                                    if (newCSRF != null) {
                                        Log.e("Cookie", "SET CSRF");
                                        appSession.setNewCSRF(newCSRF);
                                    }
                                    // Reports the same "NetGetFinish" label that NetGetProcessor
                                    // uses.
                                    JApplication.globalApplication().reportFrom("NetGetFinish");
                                    dismissProgress();
                                    // The reply object itself is processed as the next action.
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
                    // Network errors never reach the parsing code; they go straight to reRun on
                    // Processor's executor.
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
            NetworkQueueManager.appQueue().add(stringRequest);
        }

    }
}
