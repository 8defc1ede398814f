package com.tortarix.mobile.pages.processor;

import android.util.Log;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.PageSupport;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches each action of args "actions", in order; one that cannot be dispatched is logged
 * and skipped.
 */
public class SequenceProcessor extends ActionProcessor {
    public SequenceProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        JSONArray actions = args.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            try {
                new PageSupport().processAction(actions.getJSONObject(i));
            } catch (Exception e) {
                Log.e("SequenceProcessor", "Action " + i + " not run", e);
            }
        }
    }
}
