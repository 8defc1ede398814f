/*
 * Contract for a stage hosted in an activity: starting another stage by index, several ways of
 * finishing or rebooting, and access to the package helper and dialog support.
 */
package com.tortarix.mobile.view;

import android.app.Activity;
import android.os.Bundle;

import com.tortarix.mobile.util.PackageHelper;

public interface IStage {
	public Activity getActivity();
	public void startStageAtIndex(int pos);
	public PackageHelper getPackageHelper();
	public ProgressDialogSupport getStageActivity();
	public void realFinish();
	public void finishStage();
	public void finishWithBundle(int resultCode, Bundle bundle);
	public void processReboot();
}
