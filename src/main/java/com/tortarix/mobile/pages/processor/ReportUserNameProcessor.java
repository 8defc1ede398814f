package com.tortarix.mobile.pages.processor;

import android.util.Log;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.util.JLocalStorage;

import org.json.JSONObject;

/**
 * Records the signed-in user's name (args "user_name") under USER_NAME_KEY.
 */
public class ReportUserNameProcessor extends ActionProcessor {
    public static final String USER_NAME_KEY = "reported_user_name";

    public ReportUserNameProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String userName = args.getString("user_name");
        JLocalStorage.storage().save(USER_NAME_KEY, userName);
        Log.i("ReportUserName", userName);
    }
}
