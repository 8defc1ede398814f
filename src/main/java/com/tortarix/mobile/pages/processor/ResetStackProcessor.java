package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;

import org.json.JSONObject;

/**
 * Closes every stage and starts the application again (the top stage reboots).
 */
public class ResetStackProcessor extends ActionProcessor {
    public ResetStackProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        ApplicationStack.stack().processResetStack();
    }
}
