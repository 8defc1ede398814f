/*
 * Shows a catalog as swipeable grid pages with one indicator dot per page. loadData reads the user
 * id and org code from the current session memo and renders any catalog data that is already
 * available. In both cases it then requests fresh data, and that callback is posted to the main
 * handler before rendering. updateByCatalogDataResp rebuilds the screen from one response: it
 * splits the nodes into pages of perPageSize, backs each page's GridView with ListItemAdapter, and
 * hands the prebuilt pages to ListPagerAdapter. Selecting a page moves the focused dot, and
 * tapping a node opens either a native node screen or a web page.
 */
package com.tortarix.mobile.buz.tortarix_catalog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.buz.tortarix_catalog.model.CatalogDataResp;
import com.tortarix.mobile.buz.tortarix_catalog.model.CatalogNode;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.native_support.BaseNativeActivity;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.widget.JApplication;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TortarixCatalogAppActivity extends BaseNativeActivity {

    private ViewPager viewPager;

    private TextView nodeTitle;

    /**
     * Last response rendered; each update replaces it, so a later network result overwrites data
     * shown earlier.
     */
    private CatalogDataResp catalogDataResp;

    private LinearLayout pageIndicatorContainer;

    /**
     * Drawable resource ids resolved once in onCreate and reused for every indicator dot.
     */
    private int pageIndicatorFocusedId;
    private int pageIndicatorUnFocusedId;
    /**
     * One dot per page in page order; index i must match ViewPager position i for
     * onNodePagerSelected to highlight the right dot.
     */
    private List<ImageView> pageIndicators;

    /**
     * Default only; updateByCatalogDataResp overwrites it from the per_page_size integer resource
     * before computing pages.
     */
    private int perPageSize = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, view ids and drawables are resolved by name through the package helper, so each
        // named resource must exist or the lookups below fail.
        setContentView(getPackageHelper().layout("catalog_main"));

        LinearLayout container = (LinearLayout)findViewById(getPackageHelper().id("container"));
        setCustomToolbarTo(container);
        viewPager = (ViewPager)findViewById(getPackageHelper().id("node_container"));
        nodeTitle = (TextView)findViewById(getPackageHelper().id("node_title"));

        pageIndicatorContainer = (LinearLayout)findViewById(getPackageHelper().id("page_indicators"));
        pageIndicators = new ArrayList<ImageView>();

        pageIndicatorFocusedId = getPackageHelper().drawable("page_indicator_focused_d");
        pageIndicatorUnFocusedId = getPackageHelper().drawable("page_indicator_unfocused_d");

        createContextMenu = true;
        // Runs last so every view field above is set before updateByCatalogDataResp uses it;
        // subclasses change the data source by overriding loadData.
        loadData();
    }

    public void loadData(){
        try {
            AppSession session = ApplicationStack.stack().currentAppSession();
            // A missing info, user or org key throws JSONException, which is caught at the end;
            // then nothing is loaded and no dialog is shown.
            final JSONObject info = session.memo.getJSONObject("info");
            final int userId = info.getJSONObject("user").getInt("id");
            final String orgCode = info.getJSONObject("org").getString("code");


            // The two report markers bracket the synchronous lookup of data that is already
            // available.
            JApplication.globalApplication().reportFrom("StartLoadCatalogDataResp");
            final CatalogDataResp resp = CatalogDataResp.catalogDataResp(orgCode, Integer.toString(userId));
            JApplication.globalApplication().reportFrom("EndLoadCatalogDataResp");

            // Null means there is nothing to show yet, so a non-cancelable progress dialog blocks
            // the screen until the network callback arrives.
            if (resp == null) {
                getProgressDialog().setCancelable(false);
                getProgressDialog().setTitle("Loading");
                getProgressDialog().show();


                CatalogDataResp.loadAppData(orgCode, Integer.toString(userId), new CatalogDataResp.CatalogDataLoadedResp() {
                    @Override
                    public void onCatalogDataLoaded(final CatalogDataResp newResp) {
                        // The callback is posted to the main handler so the dialog and view
                        // changes run on the UI thread.
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (getProgressDialog().isShowing()) {
                                    getProgressDialog().hide();
                                }

                                // newResp is passed on even when null; updateByCatalogDataResp
                                // then shows the network error alert.
                                updateByCatalogDataResp(newResp);
                            }
                        });
                    }
                });

            } else {
                // Existing data is rendered at once, then refreshed in the background.
                updateByCatalogDataResp(resp);

                CatalogDataResp.loadAppData(orgCode, Integer.toString(userId), new CatalogDataResp.CatalogDataLoadedResp() {
                    @Override
                    public void onCatalogDataLoaded(final CatalogDataResp newResp) {
                        // A failed refresh is ignored, so the data already on screen stays and no
                        // error alert appears.
                        if (newResp != null) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    updateByCatalogDataResp(newResp);
                                }
                            });
                        }
                    }
                });

            }

            // Runs whichever branch was taken, without waiting for the asynchronous load.
            if(info.has("widgets")){
                ApplicationStack.stack().getManager().updateWidgetByConfig(info.getJSONArray("widgets"));
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the titles, pages and indicators from resp, or posts the login_network_error alert
     * when resp is null. It can run twice for one load, once with existing data and once with the
     * refresh.
     */
    void updateByCatalogDataResp(CatalogDataResp resp){
        if(resp == null){
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    alertMessage("login_network_error");
                }
            });
        }else{
            catalogDataResp = resp;
            if (getSupportActionBar() != null) {
                // The first title goes to the action bar and the last to nodeTitle, so resp needs
                // at least one title; with a single title both show the same text.
                getSupportActionBar().setTitle(resp.getTitles().get(0));
            }

            // Cleared before rebuilding because this method can run twice per load; otherwise the
            // dots from the first render would stay.
            pageIndicators.clear();
            pageIndicatorContainer.removeAllViews();

            nodeTitle.setText(resp.getTitles().get(resp.getTitles().size() - 1));

            perPageSize = getResources().getInteger(getPackageHelper().integer("per_page_size"));
            
            List<LinearLayout> lists = new ArrayList<LinearLayout>();

            // Ceiling division with at least one page: 20 nodes at 9 per page give (20 + 8) / 9 =
            // 3 pages, while 0 nodes still give 1 empty page.
            int pages = Math.max(1, (catalogDataResp.getDatas().size() + perPageSize - 1) / perPageSize);

            for (int i = 0; i < pages; i++) {
                LinearLayout nodesContainer = (LinearLayout)getLayoutInflater().inflate(getPackageHelper().layout("nodes_page"), null);
                GridView nodes = (GridView)nodesContainer.findViewById(getPackageHelper().id("nodes"));
                List<CatalogNode> nodeLayouts = new ArrayList<CatalogNode>();
                // Takes the slice from i * perPageSize up to (i + 1) * perPageSize, clipped to the
                // list size; with 20 nodes and 9 per page, page 2 gets indices 18 and 19.
                for (int j = i * perPageSize; j < perPageSize * i + perPageSize && j < catalogDataResp.getDatas().size(); j++) {
                    nodeLayouts.add(catalogDataResp.getDatas().get(j));
                }
                ListItemAdapter listItemAdapter = new ListItemAdapter(nodeLayouts, this, getPackageHelper());
                nodes.setAdapter(listItemAdapter);

                lists.add(nodesContainer);

                //Init page indicator
                ImageView iv = new ImageView(this);
                // Only the first dot starts focused, matching the first page.
                if(i == 0){
                    iv.setImageResource(pageIndicatorFocusedId);
                }else{
                    iv.setImageResource(pageIndicatorUnFocusedId);
                }

                LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels, 5 on the left and 5 on the right.
                margin.setMargins(5, 0, 5, 0);

                pageIndicators.add(iv);
                pageIndicatorContainer.addView(iv, margin);
            }

            // A new adapter and listener replace the previous ones on each update.
            viewPager.setAdapter(new ListPagerAdapter(lists, this));
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    onNodePagerSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            clearProgressDialog();
        }
    }

    /**
     * When the page changes, shows the focused image on the selected
     * page indicator and the unfocused image on all others.
     */
    protected void onNodePagerSelected(int position){
        // Relies on pageIndicators holding exactly one dot per pager position, as
        // updateByCatalogDataResp builds them.
        for (int i=0;i<pageIndicators.size();i++){
            ImageView iv = pageIndicators.get(i);
            if(i == position){
                iv.setImageResource(pageIndicatorFocusedId);
            }else{
                iv.setImageResource(pageIndicatorUnFocusedId);
            }
        }
    }

    /**
     * Grid adapter for one page's slice of nodes; each item id is its position within that slice.
     */
    class ListItemAdapter extends BaseAdapter{
        List<CatalogNode> listItems;
        Context context;
        PackageHelper packageHelper;
        public ListItemAdapter(List<CatalogNode> listItems , Context context, PackageHelper packageHelper){
            this.listItems = listItems;
            this.context = context;
            this.packageHelper = packageHelper;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatalogNodeViewHolder vh = null;

            // A row is inflated only when no recycled view is passed in, and its child views are
            // kept in the tag so reuse skips findViewById.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(packageHelper.layout("node"), null);

                NetworkImageView networkImageView = (NetworkImageView)convertView.findViewById(packageHelper.id("node_image"));
                TextView textView = (TextView)convertView.findViewById(packageHelper.id("node_title"));

                vh = new CatalogNodeViewHolder();
                vh.networkImageView = networkImageView;
                vh.textView = textView;

                convertView.setTag(vh);
            }else{
                vh = (CatalogNodeViewHolder)convertView.getTag();
            }

            // Image and title are rebound on every call because a recycled view may still show
            // another node.
            final CatalogNode cn = listItems.get(position);

            vh.networkImageView.setImageUrl(cn.getImage(), ContentNode.app().imageLoader());
            vh.textView.setText(cn.getName());

            // The listener is set again on each bind so it captures this position's node, not the
            // node the recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject action = new JSONObject();
                    // A url equal to /tortarix_catalog/apps/node.html, ignoring case, opens the
                    // native node screen with only the id extra; for example params.id 42 becomes
                    // the string "42".
                    if(cn.getUrl().equalsIgnoreCase("/tortarix_catalog/apps/node.html")){
                        Intent intent = new Intent(ApplicationStack.stack().topStage().getActivity(), TortarixCatalogNodeActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("id",String.format("%d",cn.getParams().id));
                        intent.putExtras(bundle);
                        ApplicationStack.stack().startActivityForResult(intent, 0);
                    }else{
                        try {
                            // Any other url is wrapped as {"action":"web","args":{"path":url}} and
                            // passed to PageSupport for dispatch; reflection errors from that
                            // dispatch are only printed.
                            action.put("action", "web");
                            JSONObject args = new JSONObject();
                            args.put("path", cn.getUrl());
                            action.put("args", args);

                            try {
                                new PageSupport().processAction(action);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Holds the two child views of an inflated node row and is stored as the row's tag.
     */
    public final class CatalogNodeViewHolder {
        public NetworkImageView networkImageView;
        public TextView textView;
    }

    /**
     * Pager over pages built in advance; their views are never recreated, only attached and
     * detached.
     */
    class ListPagerAdapter extends PagerAdapter {
        List<LinearLayout> appLists;
        Context context;
        public ListPagerAdapter(List<LinearLayout> appLists, Context context) {
            this.appLists = appLists;
            this.context = context;
        }

        @Override
        public int getCount() {
            return appLists.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The prebuilt page itself is returned as the key object, which is why
            // isViewFromObject compares by identity.
            LinearLayout page = appLists.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the page; it stays in appLists and is added again when the user swipes
            // back.
            container.removeView(appLists.get(position));
        }
    }
}
