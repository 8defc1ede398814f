/*
 * Caches responses for a set of paths in local storage and serves them to a WebView as
 * window.jCache. The singleton loads the stored Gson JSON once. refreshPreloadData builds one
 * conditional request per path through buildRequest and runs them as a batch. When the batch ends,
 * updateLocalPreloadData rebuilds the list from responses and errors, saves it, and runs the
 * caller's Runnable. injectToWebView always writes whatever list is current, so it shows fresh
 * data only after a refresh has finished.
 */
package com.tortarix.mobile.preload;

import android.webkit.WebView;

import com.android.volley.BatchRequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringResponse;
import com.android.volley.toolbox.StringResponseRequest;
import com.google.gson.Gson;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JLocalStorage;
import com.tortarix.mobile.util.MD5Helper;
import com.tortarix.mobile.util.NetworkQueueManager;
import com.tortarix.mobile.util.WebViewUtil;
import com.tortarix.mobile.widget.JApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PreloadManager {
    /**
     * Timing headers read from each network response and reported per path.
     */
    private final static String RECEIVED_MILLIS = "X-Android-Received-Millis";
    private final static String SENT_MILLIS = "X-Android-Sent-Millis";
    public static PreloadManager _manager;
    /**
     * Storage key for the serialized LocalPreloadData.
     */
    public static String PRELOAD_NAME = "tortarix_preloads4";
    LocalPreloadData localPreloadData;

    JLocalStorage jLocalStorage = JLocalStorage.storage();


    /**
     * Synchronized lazy creation, so concurrent first calls share one instance and one storage
     * read.
     */
    public static synchronized PreloadManager manager() {
        if (_manager == null) {
            _manager = new PreloadManager();
        }
        return _manager;
    }

    public PreloadManager() {
        // When parsing fails, the raw stored text is reported and the null check below starts the
        // list over empty.
        String localData = jLocalStorage.get(PRELOAD_NAME);
        if (localData != null) {
            Gson gson = new Gson();
            try {
                localPreloadData = gson.fromJson(localData, LocalPreloadData.class);
            } catch (Exception e) {
                MobclickAgent.reportError(JApplication.globalContext(), "LocalPreloadData recove error:"+ localData);
            }
        } else {
            localPreloadData = new LocalPreloadData();
        }
        // Stored data that could not be parsed starts over empty
        if (localPreloadData == null) {
            localPreloadData = new LocalPreloadData();
        }
    }

    public void injectToWebView(WebView webView) {
        // The script first resets window.jCache to an empty object, then adds one assignment per
        // entry, keyed by path.
        String template = "window.jCache['%s'] = '%s';";
        String code = "window.jCache = {};";
        try {
            for (PreloadData preloadData : localPreloadData.data) {
                // Backslashes are doubled first, so the escapes added after them stay single;
                // a'b\c becomes a\'b\\c inside the single-quoted JS string.
                code += String.format(template, preloadData.url, preloadData.data.replaceAll("\\\\", "\\\\\\\\")
                        .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"));
            }
            // Any exception while building the script is only printed, and then no script runs at
            // all.
            WebViewUtil.runJavascript(webView, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshPreloadData(JSONArray preloads, final Runnable runnable) {
        final BatchRequestManager<StringResponse> batchRequestManager =
                new BatchRequestManager<StringResponse>(NetworkQueueManager.appQueue());
        // Stored entries are grouped before any request is built, so buildRequest can attach each
        // path's stored MD5.
        Map<String, PreloadData> group = groupedPreloadData();
        for (int i = 0; i < preloads.length(); i++) {
            try {
                // Each element needs a "path" string; an element without one is printed and
                // skipped, and the other paths are still requested.
                String url = preloads.getJSONObject(i).getString("path");
                buildRequest(url, batchRequestManager, group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //Automatically update local storage
        batchRequestManager.setCallback(new BatchRequestManager.BatchRequestDoneCallback<StringResponse>() {
            @Override
            public void onFinished(BatchRequestManager<StringResponse> batchRequestManager) {
                JApplication.globalApplication().reportFrom("BatchRequestManagerEnd");
                updateLocalPreloadData(batchRequestManager);
                runnable.run();
            }
        });
        JApplication.globalApplication().reportFrom("BatchRequestManagerStart");
        batchRequestManager.start();


    }

    public void buildRequest(String url, final BatchRequestManager<StringResponse> batchRequestManager, Map<String, PreloadData> group) {
        AppSession session =  ApplicationStack.stack().currentAppSession();
        // The request goes to the session's full URL, but the tag holds the raw path, which is how
        // responses and errors are matched back to stored entries.
        StringResponseRequest stringResponseRequest = new StringResponseRequest(session.getURL(url), new Response.Listener<StringResponse>() {
            @Override
            public void onResponse(StringResponse stringResponse) {
                batchRequestManager.finish(stringResponse.getRequest(), stringResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                batchRequestManager.error(batchRequestManager.getRequest(url), volleyError);
            }
        });
        stringResponseRequest.setTag(url);
        PreloadData preloadData = group.get(url);
        if (preloadData != null) {
            // A stored MD5 abc is sent as If-None-Match: "abc", which lets the server answer 304
            // for an unchanged body.
            stringResponseRequest.setHttpHeader("If-None-Match", String.format("\"%s\"", preloadData.md5));
        }
        // Volley's own cache is turned off because local storage is the only cache this class
        // keeps.
        stringResponseRequest.setShouldCache(false);
        batchRequestManager.add(stringResponseRequest);
    }

    public void updateLocalPreloadData(BatchRequestManager<StringResponse> batchRequestManager) {
        Map<String, StringResponse> allResps = batchRequestManager.getResponses();
        // The group is taken before clear, because the 304 and error branches below reuse the
        // entries that were stored before.
        Map<String, PreloadData> group = groupedPreloadData();
        localPreloadData.data.clear();
        for (String requestName : allResps.keySet()) {
            StringResponse resp = allResps.get(requestName);
            String url = (String) resp.getRequest().getTag();
            // Send and receive times come from the response headers and are reported per path.
            long sent = Long.parseLong(resp.getNetworkResponse().headers.get(SENT_MILLIS));
            long receive = Long.parseLong(resp.getNetworkResponse().headers.get(RECEIVED_MILLIS));
            JApplication.globalApplication().reportFromStart(String.format("Send[%s]", url), sent);
            JApplication.globalApplication().reportFromStart(String.format("Recv[%s]", url), receive);

            PreloadData preloadData = null;
            // On 304 the stored entry is kept unchanged; on any other response a new entry is
            // built with the MD5 of the body's UTF-8 bytes, matching what the next If-None-Match
            // will carry.
            if (resp.getNetworkResponse().statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                preloadData = group.get(url);
                localPreloadData.data.add(preloadData);
            } else {
                preloadData = new PreloadData();
                preloadData.url = url;
                preloadData.data = resp.getBody();
                try {
                    preloadData.md5 = MD5Helper.md5ForBytes(preloadData.data.getBytes("utf-8"));
                    localPreloadData.data.add(preloadData);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // A failed request keeps its stored entry unless the server answered 404; paths that are
        // missing from the batch, or that return 404, drop out of storage.
        Map<String, BatchRequestManager<StringResponse>.RequestError> allErrors = batchRequestManager.getErrors();
        for (String requestName : allErrors.keySet()) {
            BatchRequestManager<StringResponse>.RequestError error = batchRequestManager.getVolleyError(requestName);
            String url = (String) error.request.getTag();
            try {
                //NPE will be catched.
                if(error.error.networkResponse.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    if (group.containsKey(url)) {
                        localPreloadData.data.add(group.get(url));
                    }
                }
            }catch(NullPointerException e){
                // A failure with no network response also keeps the stored entry.
                if (group.containsKey(url)) {
                    localPreloadData.data.add(group.get(url));
                }
            }
        }

        // The rebuilt list replaces the whole stored value under PRELOAD_NAME.
        Gson gson = new Gson();
        String json = gson.toJson(localPreloadData);
        jLocalStorage.save(PRELOAD_NAME,json);
    }


    /**
     * Null entries and entries without a url are skipped; if two entries share a url, the later
     * one wins.
     */
    public Map<String, PreloadData> groupedPreloadData() {
        Map<String, PreloadData> group = new HashMap<String, PreloadData>();
        if (localPreloadData.data != null) {
            for (PreloadData preloadData : localPreloadData.data) {
                if (preloadData != null && preloadData.url != null) {
                    group.put(preloadData.url, preloadData);
                }
            }
        }
        return group;
    }


}
