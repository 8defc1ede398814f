package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;

import org.json.JSONObject;

/**
 * Stores args "info" as the current session's memo "info" (as load_info does with the server's
 * reply), saves the session, then runs the optional "done".
 */
public class RecordInfoProcessor extends ActionProcessor {
    public RecordInfoProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        JSONObject info = args.getJSONObject("info");
        AppSession appSession = ApplicationStack.stack().currentAppSession();
        appSession.memo.put("info", info);
        appSession.flush();
        JSONObject done = readJSONObjectFromArgs("done", null);
        if (done != null) {
            new PageSupport().processAction(done);
        }
    }
}
