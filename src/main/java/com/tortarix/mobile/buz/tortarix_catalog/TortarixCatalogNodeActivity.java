/*
 * Reuses the catalog screen to show the contents of one node. Only loadData is overridden, so
 * paging, indicators and click handling come from TortarixCatalogAppActivity. It reads the node
 * id, type and shop id from the intent extras and renders any node data available at once. It then
 * requests fresh node data for the same three values, showing a blocking dialog only when nothing
 * is available yet. Unlike the parent, it does not update widgets from the session info.
 */
package com.tortarix.mobile.buz.tortarix_catalog;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.buz.tortarix_catalog.model.CatalogDataResp;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.widget.JApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class TortarixCatalogNodeActivity extends TortarixCatalogAppActivity {

    @Override
    public void loadData(){

        // These extras may be null. A click in the catalog sets only "id", and TortarixCatalogNode
        // skips node_type and shop_id when they are absent.
        final String nodeID = getIntent().getStringExtra("id");
        final String nodeType = getIntent().getStringExtra("node_type");
        final String shopID = getIntent().getStringExtra("shop_id");
        try {
            AppSession session = ApplicationStack.stack().currentAppSession();
            final JSONObject info = session.memo.getJSONObject("info");
            int userId = info.getJSONObject("user").getInt("id");
            String orgCode = info.getJSONObject("org").getString("code");

            JApplication.globalApplication().reportFrom("StartLoadCatalogDataResp");
            // Same show-then-refresh pattern as the parent, with the lookup also keyed by node id,
            // type and shop id.
            CatalogDataResp resp = CatalogDataResp.catalogNodeDataResp(orgCode, Integer.toString(userId), nodeID, nodeType, shopID);
            JApplication.globalApplication().reportFrom("EndLoadCatalogDataResp");

            if (resp == null) {
                getProgressDialog().setCancelable(false);
                getProgressDialog().setTitle("Loading");
                getProgressDialog().show();

                // A null newResp still reaches updateByCatalogDataResp, which shows the network
                // error alert.
                CatalogDataResp.loadNodeData(orgCode, Integer.toString(userId), new CatalogDataResp.CatalogDataLoadedResp() {
                    @Override
                    public void onCatalogDataLoaded(final CatalogDataResp newResp) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (getProgressDialog().isShowing()) {
                                    getProgressDialog().hide();
                                }

                                updateByCatalogDataResp(newResp);
                            }
                        });
                    }
                }, nodeID, nodeType, shopID);
            } else {

                updateByCatalogDataResp(resp);

                CatalogDataResp.loadNodeData(orgCode, Integer.toString(userId), new CatalogDataResp.CatalogDataLoadedResp() {
                    @Override
                    public void onCatalogDataLoaded(final CatalogDataResp newResp) {
                        // A failed refresh keeps the node data already on screen.
                        if (newResp != null) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    updateByCatalogDataResp(newResp);
                                }
                            });
                        }
                    }
                }, nodeID, nodeType, shopID);

            }
        }catch (JSONException e){
            // Missing session info skips loading entirely and leaves the screen without pages.
            e.printStackTrace();
        }
    }

}
