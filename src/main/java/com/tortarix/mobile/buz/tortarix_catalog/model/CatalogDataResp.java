/*
 * Holds catalog nodes and titles, and loads them either from JLocalStorage or from the data.json
 * endpoint of the current app session. The cache stores the raw reply text, keyed by org code and
 * user id, plus node id, shop id and node type for per-node data. The two loaders queue a Volley
 * request and, in a Runnable given to Processor, compare the MD5 of the reply with the MD5 of the
 * cached text. An unchanged reply gives the listener null; otherwise the text is parsed, saved and
 * passed on. The synchronous readers parse whatever the loaders last saved.
 */
package com.tortarix.mobile.buz.tortarix_catalog.model;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringResponse;
import com.android.volley.toolbox.StringResponseRequest;
import com.google.gson.Gson;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JLocalStorage;
import com.tortarix.mobile.util.MD5Helper;
import com.tortarix.mobile.util.NetworkQueueManager;
import com.tortarix.mobile.widget.JApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CatalogDataResp {

    /**
     * A null argument means there is nothing new to apply: the server text matched the cache, the
     * request failed, encoding failed, or Gson could not read the response (reported first).
     */
    public interface CatalogDataLoadedResp {
        public void onCatalogDataLoaded(CatalogDataResp data);
    }

    /**
     * Gson fills this from a JSON field of the same name, so renaming it changes what gets parsed.
     */
    List<CatalogNode> datas;

    List<String> titles;


    /**
     * Returns the whole-app catalog that loadAppData saved. For example, org a and user t read the
     * key tortarix_catalog_app_data_a_t. It returns null when nothing is stored, or when the
     * stored text fails to parse, after reporting that text to analytics.
     */
    public static CatalogDataResp catalogDataResp(String orgCode, String userId) {
        String key = String.format("tortarix_catalog_app_data_%s_%s",orgCode,userId);
        String catalogData = JLocalStorage.storage().get(key);
        if(catalogData != null){
            try {
                Gson gson = new Gson();
                return gson.fromJson(catalogData, CatalogDataResp.class);
            }catch (Exception e){
                MobclickAgent.reportError(JApplication.globalContext(),String.format("catalogDataResp: %s",catalogData));
            }
        }

        return null;
    }


    /**
     * Per-node counterpart of catalogDataResp that reads the text loadNodeData saved under
     * generateNodeKey, so the same null defaults for nodeType and shopId apply.
     */
    public static CatalogDataResp catalogNodeDataResp(String orgCode, String userId, String id,String nodeType,String shopId){
        String key = generateNodeKey(orgCode, userId, id, nodeType, shopId);
        String catalogData = JLocalStorage.storage().get(key);

        if(catalogData != null){
            try {
                Gson gson = new Gson();
                return gson.fromJson(catalogData, CatalogDataResp.class);
            }catch (Exception e){
                MobclickAgent.reportError(JApplication.globalContext(),String.format("catalogNodeDataResp: %s",catalogData));
            }
        }
        return null;
    }


    public static void loadNodeData(final String orgCode, final String userId, final CatalogDataLoadedResp listener, final String id,String nodeType,final String shopId){

        AppSession session = ApplicationStack.stack().currentAppSession();


        // Example: nodeType null, id 5 and shopId 9 give the query node_type=node&id=5&shop_id=9.
        String path = "";

        if (nodeType == null){
            path = path + "node_type=node";
        }else{
            path = path + "node_type=" + nodeType;
        }

        path = path + "&id=" + id;


        if(shopId != null){
            path = path + "&shop_id=" + shopId;
        }

        // The cache is read on the calling thread before the request is sent, so the comparison
        // below uses the text stored at call time.
        final String value = JLocalStorage.storage().get(generateNodeKey(orgCode,userId,id,nodeType,shopId));

        final String url = String.format("/tortarix_catalog/apps/data.json?%s",path);
        StringResponseRequest request = new StringResponseRequest(session.getURL(url),
                new Response.Listener<StringResponse>() {
                    @Override
                    public void onResponse(StringResponse response) {
                        final String text = response.getBody();
                        // Kept for the analytics report in case parsing fails.
                        final int code = response.getNetworkResponse().statusCode;
                        Processor.getProcessor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();

                                try{
                                    // Both texts are hashed as UTF-8 bytes. Equal hashes mean the
                                    // reply matches the cache, so nothing is parsed or saved and
                                    // the listener gets null.
                                    String text_md5 = MD5Helper.md5ForBytes(text.getBytes("utf-8"));

                                    if(value != null){
                                        String value_md5 = MD5Helper.md5ForBytes(value.getBytes("utf-8"));
                                        if(value_md5.equalsIgnoreCase(text_md5)){
                                            listener.onCatalogDataLoaded(null);
                                            return;
                                        }
                                    }


                                    try {

                                        // The cache is overwritten only after Gson parses without
                                        // an exception, so a reply Gson rejects leaves the stored
                                        // text in place.
                                        CatalogDataResp data = gson.fromJson(text,CatalogDataResp.class);

                                        // Rebuilt from the same raw nodeType and shopId as the
                                        // read above, so a null value again becomes node or
                                        // no_shop_id.
                                        String key = generateNodeKey(orgCode,userId,id,nodeType,shopId);
                                        JLocalStorage.storage().save(key,text);

                                        listener.onCatalogDataLoaded(data);

                                    }catch (Exception e){
                                        String msg = String.format("action=catalog_error&text=%s&code=%d",text,code);
                                        MobclickAgent.reportError(JApplication.globalContext(), msg);
                                        listener.onCatalogDataLoaded(null);
                                    }

                                }catch (Exception e){
                                    // Reached when encoding or hashing fails, in which case the
                                    // cache is neither compared nor updated.
                                    listener.onCatalogDataLoaded(null);
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures give the same null as an unchanged reply, so the
                // listener cannot tell them apart.
                listener.onCatalogDataLoaded(null);
            }
        });


        NetworkQueueManager.appQueue().add(request);

    }

    /**
     * The shop id comes before the node type, unlike the parameter order. Example:
     * ("a","t","5",null,null) gives "tortarix_catalog_app_data_a_t_5_no_shop_id_node".
     */
    public static String generateNodeKey(String orgCode,String userId,String id,String nodeType,String shopId) {
        return String.format("tortarix_catalog_app_data_%s_%s_%s_%s_%s",orgCode,userId,id,shopId == null?"no_shop_id":shopId,nodeType == null?"node":nodeType);
    }

    /**
     * Follows the same flow as loadNodeData, with two differences. The cache is read inside the
     * Runnable, not before the request. A hashing failure is only printed, and the reply is then
     * parsed and saved anyway.
     */
    public static void loadAppData(final String orgCode, final String userId, final CatalogDataLoadedResp listener){

        AppSession session = ApplicationStack.stack().currentAppSession();

        StringResponseRequest request = new StringResponseRequest(session.getURL("/tortarix_catalog/apps/data.json"),
                new Response.Listener<StringResponse>() {
                    @Override
                    public void onResponse(StringResponse response) {
                        final String text = response.getBody();
                        final int code = response.getNetworkResponse().statusCode;
                        Processor.getProcessor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                String key = String.format("tortarix_catalog_app_data_%s_%s",orgCode,userId);
                                String value = JLocalStorage.storage().get(key);

                                if(value != null){
                                    try {
                                        String value_md5 = MD5Helper.md5ForBytes(value.getBytes("utf-8"));
                                        String text_md5 = MD5Helper.md5ForBytes(text.getBytes("utf-8"));

                                        if(text_md5.equalsIgnoreCase(value_md5)){
                                            listener.onCatalogDataLoaded(null);
                                            return;
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    CatalogDataResp data = gson.fromJson(text,CatalogDataResp.class);
                                    JLocalStorage.storage().save(key,text);
                                    listener.onCatalogDataLoaded(data);
                                }catch (Exception e){
                                    String msg = String.format("action=loadAppData&text=%s&code=%d",text,code);
                                    MobclickAgent.reportError(JApplication.globalContext(), msg);
                                    listener.onCatalogDataLoaded(null);
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onCatalogDataLoaded(null);
            }
        });


        NetworkQueueManager.appQueue().add(request);
    }


    /**
     * Gson uses this constructor, so a field missing from the JSON stays an empty list, while an
     * explicit JSON null sets it to null.
     */
    public CatalogDataResp(){
        datas = new ArrayList<>();
        titles = new ArrayList<>();
    }

    /**
     * Keeps the given lists as passed, so later changes to them show through the getters.
     */
    public CatalogDataResp(List<CatalogNode> data,List<String> titles){
        this.datas = data;
        this.titles = titles;
    }


    public List<CatalogNode> getDatas() {
        return datas;
    }

    public void setDatas(List<CatalogNode> datas) {
        this.datas = datas;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }
}
