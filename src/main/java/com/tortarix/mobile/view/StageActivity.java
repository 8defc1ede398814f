/*
 * Each instance hosts one Stage: onCreate finds it by index, attaches itself and moves the stage's
 * WebView into this window. Results of activities it starts go first to a waiting Cordova plugin;
 * otherwise an action result is parked until onResume, and the reset, reboot and exit codes are
 * copied into this activity's own result before its stage finishes, so each activity below repeats
 * the step. A finishing destroy takes the stage off the stack if it is still there and destroys
 * its WebView.
 */
package com.tortarix.mobile.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

/**
 * Shows the stage at the "stage_index" extra of ApplicationStack. Back runs ApplicationStack.pageBack.
 * A stage above that finishes with RESULT_WITH_ACTION has its action run here once resumed; the
 * other RESULT_WITH_* codes are passed on down to the Application.
 */
public class StageActivity extends Activity implements ProgressDialogSupport, CordovaInterface {
    /**
     * Stays null when onCreate found no stage at the index, which is why onDestroy checks it.
     */
    Stage stage;
    ProgressHUD progressHUD;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog alertDialog;
    /**
     * Bound to the looper of the thread that constructs the activity.
     */
    Handler mHandler = new Handler();
    /**
     * The plugin whose activity is running; cleared before it is called, so it gets only one
     * result.
     */
    CordovaPlugin activityResultCallback;
    /**
     * JSON text of an action from a finished stage above, kept because onActivityResult runs
     * before onResume.
     */
    String pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressHUD = new ProgressHUD(this);
        // -1 when the extra is missing, which the range check rejects; with three stages only 0 to
        // 2 pass.
        int index = getIntent().getIntExtra("stage_index", -1);
        if (index < 0 || index >= ApplicationStack.stack().getAppStages().size()) {
            Log.e("StageActivity", "No stage at index " + index);
            finish();
            return;
        }
        this.stage = (Stage) ApplicationStack.stack().getAppStages().get(index);
        // Attached first so the stage's activity, dialogs and finish calls go here rather than to
        // Application.app.
        this.stage.attachActivity(this);
        View view = this.stage.getAppView();
        // A view can have only one parent, and setContentView would fail while the WebView still
        // sits in an earlier container.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        setContentView(view);
    }

    public Stage getStage() {
        return this.stage;
    }

    public Handler getHandler() {
        return this.mHandler;
    }

    @Override
    public void onBackPressed() {
        ApplicationStack.stack().pageBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissProgressDialog();
        if (this.pendingAction != null) {
            // Cleared before processing, so a failing or repeated resume does not run the same
            // action twice.
            String action = this.pendingAction;
            this.pendingAction = null;
            try {
                // Any failure, including malformed JSON, is only printed.
                new PageSupport().processAction(new JSONObject(action));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        // Only for a real finish, not a configuration-change destroy; the contains check skips a
        // stage that finishStage already removed.
        if (this.stage != null && isFinishing()
                && ApplicationStack.stack().getAppStages().contains(this.stage)) {
            ApplicationStack.stack().removeStageFromStack(this.stage);
        }
        if (this.stage != null && isFinishing()) {
            // The WebView is destroyed only after its stage is off the stack, so no later lookup
            // reaches it.
            ApplicationStack.stack().getWebViewManager().destroyWebView(this.stage.getAppView());
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (this.activityResultCallback != null) {
            CordovaPlugin plugin = this.activityResultCallback;
            this.activityResultCallback = null;
            plugin.onActivityResult(requestCode, resultCode, intent);
        } else if (resultCode == Stage.RESULT_WITH_ACTION) {
            this.pendingAction = intent.getStringExtra("j_result_action");
        } else if (resultCode == Stage.RESULT_WITH_SIMPLE_RESET || resultCode == Stage.RESULT_WITH_REBOOT
                || resultCode == Stage.RESULT_WITH_RESET || resultCode == Stage.RESULT_WITH_EXIT) {
            // The activity below receives this same code in its own onActivityResult and passes it
            // on again.
            setResult(resultCode);
            this.stage.finishStage();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Stored before starting, so onActivityResult can route the result back to the plugin.
        this.activityResultCallback = command;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showConfirmDialog() {
        this.alertDialog = getConfirmMessageAlertDialog().show();
    }

    @Override
    public ProgressHUD getCurrentProgressDialog() {
        return this.progressHUD;
    }

    @Override
    public void dismissProgressDialog() {
        // Dismissed only while showing, so the several lifecycle calls may repeat safely.
        if (this.progressHUD != null && this.progressHUD.isShowing()) {
            this.progressHUD.dismiss();
        }
    }

    @Override
    public AlertDialog.Builder getConfirmMessageAlertDialog() {
        // Built once and reused, so settings one caller puts on the builder stay for the next.
        if (this.alertDialogBuilder == null) {
            this.alertDialogBuilder = new AlertDialog.Builder(this);
        }
        return this.alertDialogBuilder;
    }

    @Override
    public Bitmap getCurrentDrawCache() {
        View view = getWindow().getDecorView();
        // Each side is at least 1, because createBitmap rejects a zero size, as before the window
        // is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public IWXAPI getIwxapi() {
        return Application.app.getIwxapi();
    }
}
