/*
 * Base for actions built from a JSON args object. Subclasses implement process and may fill
 * result, while helpers read args with fallbacks and post progress-dialog show and dismiss steps
 * onto the application's Handler. A processor either runs as a Runnable, retrying after delay on
 * failure, or is called synchronously through result. The progress dialog comes from whichever
 * ProgressDialogSupport ApplicationStack reports for the top stage.
 */
package com.tortarix.mobile.pages;

import android.app.Dialog;
import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for actions. run calls beforeProcess, then process, then afterProcess. If either of
 * the first two throws, the processor is queued again after delay ms.
 */
public abstract class ActionProcessor implements Runnable {
    public JSONObject args;
    /**
     * Milliseconds reRun waits before the next attempt; it is 1000 unless a subclass changes it.
     */
    public long delay;
    public JSONObject result;
    public final PackageHelper packageHelper;

    class ProgressShowAction implements Runnable {
        String message;
        ProgressShowAction(String message) {
            super();
            this.message = message;
        }

        @Override
        public void run() {
            Dialog d = ApplicationStack.stack().getCurrentProgressDialogSupport().getCurrentProgressDialog();
            if (d != null) {
                // Only a ProgressHUD takes the message; any other dialog is shown without it.
                if (d instanceof ProgressHUD) {
                    ProgressHUD h = (ProgressHUD) d;
                    h.setMessage(this.message);
                }
                // The dialog is made non-cancelable, and show is only called when it is not
                // already visible.
                d.setCancelable(false);
                if (!d.isShowing()) {
                    d.show();
                }
            }
        }
    }

    class ProgressDismissAction implements Runnable {
        @Override
        public void run() {
            Dialog d = ApplicationStack.stack().getCurrentProgressDialogSupport().getCurrentProgressDialog();
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        }
    }

    public ActionProcessor(JSONObject args) {
        this.args = args;
        this.delay = 1000;
        this.result = new JSONObject();
        this.packageHelper = new PackageHelper(Application.app);
    }

    public abstract void process() throws Exception;
    public void beforeProcess() {
    }
    public void afterProcess() {
    }

    /**
     * Returns fallback when key is absent or getString throws; the exception is only printed.
     */
    public String readStringFromArgs(String key, String fallback) {
        String res = fallback;
        if (args.has(key)) {
            try {
                res = args.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns fallback when key is absent or its value cannot be read as a JSON object.
     */
    public JSONObject readJSONObjectFromArgs(String key, JSONObject fallback) {
        JSONObject res = fallback;
        if (args.has(key)) {
            try {
                res = args.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Runs process on the caller's thread, without beforeProcess, afterProcess or retries. On
     * failure it returns whatever result holds so far, which starts as an empty object.
     */
    public JSONObject result() {
        try {
            process();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void run() {
        // afterProcess runs in finally on every attempt, including a failed one that scheduled a
        // retry, and beforeProcess runs again on each retry.
        try {
            this.beforeProcess();
            this.process();
        } catch (Exception e) {
            Log.e("ActionProcessor", "RunError:", e);
            this.reRun();
        } finally {
            this.afterProcess();
        }
    }

    public void showProgress(String message) {
        Application.app.getHandler().post(new ProgressShowAction(message));
    }

    public void dismissProgress() {
        Application.app.getHandler().post(new ProgressDismissAction());
    }

    /**
     * Retries always go through PageSupport.runProcessor, the async path, whichever path the first
     * run took; each failure schedules one more attempt.
     */
    public void reRun() {
        (new PageSupport()).runProcessor(this, this.delay);
    }


}
