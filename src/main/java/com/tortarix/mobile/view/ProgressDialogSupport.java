/*
 * Contract for a host that supplies progress and confirm dialogs, a current bitmap draw cache and
 * an IWXAPI handle.
 */
package com.tortarix.mobile.view;

import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;

import com.tencent.mm.sdk.openapi.IWXAPI;

public interface ProgressDialogSupport {
    public void showConfirmDialog();
    public ProgressHUD getCurrentProgressDialog();
    public void dismissProgressDialog();
    public AlertDialog.Builder getConfirmMessageAlertDialog();
    public Bitmap getCurrentDrawCache();
    public IWXAPI getIwxapi();
}
