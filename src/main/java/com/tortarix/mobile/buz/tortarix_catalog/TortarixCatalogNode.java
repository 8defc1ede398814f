/*
 * Opens the node screen from a link path. The part of args.path after '?' is parsed into
 * parameters, and id, plus node_type and shop_id when present, become string extras for
 * TortarixCatalogNodeActivity, which is started with request code 1.
 */
package com.tortarix.mobile.buz.tortarix_catalog;

import android.content.Intent;
import android.os.Bundle;

import com.tortarix.mobile.native_support.NativeApp;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.widget.JApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TortarixCatalogNode extends NativeApp {
    public TortarixCatalogNode(JSONObject args) {
       super(args);
    }

    @Override
    public void startNativeApp() {
        try {
            String path = args.getString("path");
            // Without '?', indexOf returns -1 and substring(0) treats the whole path as the query
            // string.
            int i = path.indexOf("?");
            String queryString = path.substring(i+1,path.length());
            Map<String,String> params = getParamsMap(queryString);
            final Intent intent = new Intent(JApplication.globalContext(), TortarixCatalogNodeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("id",params.get("id"));
            if(params.containsKey("node_type")){
                bundle.putString("node_type",params.get("node_type"));
            }
            if(params.containsKey("shop_id")){
                bundle.putString("shop_id",params.get("shop_id"));
            }
            intent.putExtras(bundle);
            ApplicationStack.stack().startActivityForResult(intent, 1);
        }catch (JSONException e){
            // A missing path is only printed, and no screen opens.
            e.printStackTrace();
        }
    }
}
