/*
 * An action processor that keeps its arguments through the base class; its process method does no
 * work and returns.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;

import org.json.JSONObject;

public class RecordUserShopsProcessor extends ActionProcessor {
    public RecordUserShopsProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
    }
}
