/*
 * Opens MainSettingActivity from the top stage's activity, posting the start through
 * Application.app.runOnUiThread. It does nothing when there is no top stage.
 */
package com.tortarix.mobile.pages.processor;

import android.app.Activity;
import android.content.Intent;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.IStage;
import com.tortarix.mobile.view.setting.MainSettingActivity;

import org.json.JSONObject;

public class SettingProcessor extends ActionProcessor {

    public SettingProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        IStage currentStage = ApplicationStack.stack().topStage();
        if (currentStage != null) {
            // The activity is read here and captured as final, so the Runnable starts settings
            // from the stage that was on top when the action was processed, even if the stack
            // changes before it runs.
            final Activity currentActivity = currentStage.getActivity();
            Application.app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(currentActivity, MainSettingActivity.class);
                    currentActivity.startActivity(intent);
                }
            });
        }
    }
}
