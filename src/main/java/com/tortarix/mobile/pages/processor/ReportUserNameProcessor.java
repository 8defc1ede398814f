package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;

import org.json.JSONObject;

/**
 * Records the signed-in user's name (args "user_name") as the current session's memo "user_name",
 * and saves the session.
 */
public class ReportUserNameProcessor extends ActionProcessor {

    public ReportUserNameProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        AppSession appSession = ApplicationStack.stack().currentAppSession();
        appSession.memo.put("user_name", args.getString("user_name"));
        appSession.flush();
    }
}
