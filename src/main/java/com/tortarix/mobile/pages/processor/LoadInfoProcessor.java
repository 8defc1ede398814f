/*
 * Fetches a JSON object from a path on the chosen session and stores it in the session memo under
 * "info", then runs the optional "done" action. The session is looked up by "session_name", or
 * defaults to the current app session. When no session is found, the progress message is shown and
 * no request is made. A response is parsed when its status is 2xx or exactly 403; other statuses,
 * parse errors and network errors go to reRun via Processor's executor. When a "NativePages-CSRF"
 * response header is present, it replaces the session's CSRF value.
 */
package com.tortarix.mobile.pages.processor;

import android.util.Log;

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

// LoadInfo {path, done, message, session_name}

public class LoadInfoProcessor extends ActionProcessor{
    public LoadInfoProcessor(JSONObject args) {
        super(args);
    }

    @Override
    public void process() throws Exception {
        final String path = readStringFromArgs("path", null);
        // "done" is optional here. When it is null, the info is stored with no follow-up action.
        final JSONObject done = readJSONObjectFromArgs("done", null);

        // has() guards getString, so a missing key gives null instead of an exception.
        final String sessionName = args.has("session_name") ? args.getString("session_name") : null;

        String message = args.has("message") ? args.getString("message") : null;
        // Falls back to a fixed default message when "message" is absent.
        if (message == null) {
            message = "初始化";
        }

        showProgress(message);

        AppSession appSession = sessionName == null ? ApplicationStack.stack().currentAppSession() : AppSession.loadByName(sessionName);
        if (appSession != null) {
            // Built with the constructor that takes no method argument, unlike the POST requests
            // in the other processors.
            StringResponseRequest stringRequest = new StringResponseRequest(appSession.getURL(path),
                    new Response.Listener<StringResponse>() {
                        @Override
                        public void onResponse(StringResponse stringResponse) {
                            NetworkResponse networkResponse = stringResponse.getNetworkResponse();
                            int respCode = networkResponse.statusCode;
                            // 403 is accepted alongside 2xx, so a 403 body is parsed and stored
                            // like a success. For example, 200 and 403 reach the parser, while 404
                            // or 500 go to reRun.
                            if ((respCode >= 200 && respCode < 300) || respCode == 403) {
                                String responseText = stringResponse.getBody();
                                JSONTokener jsonTokener = new JSONTokener(responseText);

                                try {
                                    // The cast requires a JSON object body. An array or plain
                                    // value throws ClassCastException and lands in the catch,
                                    // leaving both the memo and the CSRF value unchanged.
                                    JSONObject resp = (JSONObject)jsonTokener.nextValue();
                                    String newCSRF = networkResponse.headers.get("NativePages-CSRF");
                                    if (newCSRF != null) {
                                        Log.e("Cookie", "SET CSRF");
                                        appSession.setNewCSRF(newCSRF);
                                    }
                                    JApplication.globalApplication().reportFrom("NetGetFinish");
                                    // SetInfoProcessor merges single keys into this same "info"
                                    // object.
                                    appSession.memo.put("info", resp);
                                    dismissProgress();
                                    if (done != null) {
                                        new PageSupport().processAction(done);
                                    }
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
                                // Statuses outside 2xx and 403 skip parsing entirely and go
                                // straight to reRun.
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
            NetworkQueueManager.appQueue().add(stringRequest);
        }
    }

}
