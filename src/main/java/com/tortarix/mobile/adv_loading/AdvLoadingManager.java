/*
 * Fetches a list of advertisement images from a configured URL, keeps the list cached as JSON in
 * local storage, and asks ContentNode to prepare each image. The constructor restores the cached
 * list and then calls startLoadingImage. That method sends a Volley request carrying the cached
 * MD5, and the response is handed to the Processor pool, where processResp may replace the cache.
 * isAllAdvImagesReady polls ContentNode to report whether every cached image is present and
 * finished downloading.
 */
package com.tortarix.mobile.adv_loading;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringResponse;
import com.android.volley.toolbox.StringResponseRequest;
import com.google.gson.Gson;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.util.JLocalStorage;
import com.tortarix.mobile.util.MD5Helper;
import com.tortarix.mobile.util.NetworkQueueManager;
import com.tortarix.mobile.widget.JApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class AdvLoadingManager {

    /**
     * Set by initManager; manager() returns null until then.
     */
    private static AdvLoadingManager _manager = null;
    String url;

    JLocalStorage jLocalStorage;
    LocalAdvImageStore localAdvImageStore;
    /**
     * Key under which the store's JSON is saved in JLocalStorage.
     */
    public static String STORE_NAME = "AdvLoadingManager";


    public static AdvLoadingManager initManager(JSONObject config) {
        _manager = new AdvLoadingManager(config);
        return _manager;
    }

    public static AdvLoadingManager manager() {
        return _manager;
    }


    /**
     * A config without "url" leaves url null, so no request is sent. The Processor must be
     * initialized before a response arrives.
     */
    public AdvLoadingManager(JSONObject config) {
        url = config.optString("url", null);
        jLocalStorage = new JLocalStorage();
        String data = jLocalStorage.get(STORE_NAME);
        if (data != null) {
            Gson gson = new Gson();
            localAdvImageStore = gson.fromJson(data, LocalAdvImageStore.class);
        } else {
            localAdvImageStore = null;
        }

        startLoadingImage();
    }

    /**
     * Callers need a store to exist first, either restored from storage or set by a 200 response;
     * otherwise localAdvImageStore is null here.
     */
    public List<AdvImage> getAdvImages() {
        return localAdvImageStore.images;
    }

    public void startLoadingImage() {
        if (url == null) return ;
        StringResponseRequest req = new StringResponseRequest(url, new Response.Listener<StringResponse>() {
            @Override
            public void onResponse(final StringResponse response) {
                // Parsing and saving run on the Processor thread pool, not on the listener's
                // thread.
                Processor.getProcessor().post(new Runnable() {
                    @Override
                    public void run() {
                        processResp(response);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TortarixApp", error.toString());
            }
        });

        // Sends the MD5 of the last stored body, quoted as an ETag, so the server can compare it
        // with its current list.
        if (localAdvImageStore!= null && localAdvImageStore.md5 != null) {
            req.setHttpHeader("If-None-Match", String.format("\"%s\"", localAdvImageStore.md5));
        }
        // Bypasses Volley's own response cache, so freshness rests only on the MD5 header above.
        req.setShouldCache(false);
        NetworkQueueManager.backendQueue().add(req);
    }

    public void processResp(StringResponse response) {
        // Only a 200 replaces the cache; any other status keeps the old store and still prepares
        // its images below.
        if (response.getNetworkResponse().statusCode == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            try {
                AdvImageResponse resp = gson.fromJson(response.getBody(), AdvImageResponse.class);
                LocalAdvImageStore newOne = new LocalAdvImageStore();
                newOne.images = resp.images;
                try {
                    // The new store replaces the old one and is saved only after hashing succeeds,
                    // so an encoding failure keeps the previous list.
                    newOne.md5 = MD5Helper.md5ForBytes(response.getBody().getBytes("utf-8"));
                    localAdvImageStore = newOne;
                    jLocalStorage.save(STORE_NAME, gson.toJson(localAdvImageStore));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                MobclickAgent.reportError(JApplication.globalContext(), String.format("JSONError: %s",response.getBody()));
            }
        }

        if (localAdvImageStore != null && localAdvImageStore.images != null && localAdvImageStore.images.size() > 0 ) {
            ContentNode app = ContentNode.app();
            if (app != null) {
                for (AdvImage advImage : localAdvImageStore.images) {
                    app.prepare(advImage.image);
                }
            }
        }
    }

    /**
     * An empty list yields true. With two images where the second loads as null, it is prepared
     * and the result is false for this call.
     */
    public boolean isAllAdvImagesReady() {
        boolean ready=false;
        if (localAdvImageStore!= null && localAdvImageStore.images != null) {
            ready = true;
            for(AdvImage advImage: localAdvImageStore.images) {
                try {
                    Content c = ContentNode.app().load(advImage.image);
                    if (c == null) {
                        ContentNode.app().prepare(advImage.image);
                    }
                    ready = ready && c != null && !c.isDownloading();
                } catch (SQLException e) {
                    ready = false;
                    e.printStackTrace();
                }
            }

        } else {
            ready = false;
        }
        return ready;
    }

}
