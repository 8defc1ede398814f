package com.tortarix.mobile.native_support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.ProgressHUD;

/**
 * Base of the native screens. It has no window action bar: a screen that wants one places a
 * Toolbar into its own layout with setCustomToolbarTo. It also gives name-based resource lookup,
 * a main-thread handler, one progress dialog and alerts.
 */
public class BaseNativeActivity extends AppCompatActivity {

    /**
     * When a subclass sets it, the action bar shows a back arrow that closes the screen.
     */
    protected boolean createContextMenu = false;

    private PackageHelper packageHelper;
    private Handler mainHandler;
    private ProgressHUD progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.packageHelper = new PackageHelper(this);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public PackageHelper getPackageHelper() {
        return this.packageHelper;
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    /**
     * The screen's progress dialog, created on first use and kept until clearProgressDialog.
     */
    public ProgressHUD getProgressDialog() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressHUD(this);
            this.progressDialog.setMessage(this.packageHelper.stringText("app_loading"));
        }
        return this.progressDialog;
    }

    /**
     * Dismisses the progress dialog, if any, and drops it; the next getProgressDialog makes a new one.
     */
    public void clearProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Shows the text of the string resource with this name.
     */
    public void alertMessage(String name) {
        this.alertMessageText(this.packageHelper.stringText(name));
    }

    public void alertMessageText(String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Puts a Toolbar at the top of container and makes it this screen's action bar.
     */
    public void setCustomToolbarTo(ViewGroup container) {
        Toolbar toolbar = new Toolbar(this);
        container.addView(toolbar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.createContextMenu && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.createContextMenu && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
