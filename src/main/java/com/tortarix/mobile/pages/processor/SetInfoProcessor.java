/*
 * Sets one key in the current session's memo "info" object to the given JSON object, creating
 * "info" when it is absent, then runs the optional "done" action.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;

import org.json.JSONObject;

public class SetInfoProcessor extends ActionProcessor {
    public SetInfoProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // Both keys are required. "value" must be a JSON object, otherwise getJSONObject throws
        // before the memo changes.
        String name = args.getString("name");
        JSONObject value = args.getJSONObject("value");

        AppSession appSession = ApplicationStack.stack().currentAppSession();
        JSONObject info = new JSONObject();
        if (appSession.memo.has("info")) {
            info = appSession.memo.getJSONObject("info");
        }
        // org.json returns the stored object itself, so this put changes the existing "info" in
        // place. For example, info {"a":{}} with name "b" becomes {"a":{},"b":value}, and reusing
        // "a" replaces that entry.
        info.put(name, value);
        appSession.memo.put("info", info);

        if (args.has("done")) {
            JSONObject doneAction = args.getJSONObject("done");
            new PageSupport().processAction(doneAction);
        }
    }
}
