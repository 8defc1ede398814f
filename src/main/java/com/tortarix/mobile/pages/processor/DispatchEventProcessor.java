package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.util.WebViewEventHelper;

import org.json.JSONObject;

/**
 * Fires the DOM event args "event", with args "memo" as its detail, in every stage's page.
 */
public class DispatchEventProcessor extends ActionProcessor {
    public DispatchEventProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String event = args.getString("event");
        WebViewEventHelper.dispatchEventToAllWebViews(event, readJSONObjectFromArgs("memo", null));
    }
}
