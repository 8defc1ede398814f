package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.buz.session.FastLoginActivity;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.util.JLocalStorage;

import org.json.JSONObject;

/**
 * Records the signed-in user's name (args "user_name") where the native login keeps its last user
 * name, so the login screen offers it next time.
 */
public class ReportUserNameProcessor extends ActionProcessor {

    public ReportUserNameProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        JLocalStorage.storage().save(FastLoginActivity.STORAGE_USER_NAME_KEY, args.getString("user_name"));
    }
}
