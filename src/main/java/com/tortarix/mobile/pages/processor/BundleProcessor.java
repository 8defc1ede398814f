/*
 * Finishes the top stage with result code Stage.RESULT_WITH_ACTION, carrying the "action" argument
 * as a JSON string under the bundle key "j_result_action".
 */
package com.tortarix.mobile.pages.processor;

import android.os.Bundle;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.view.Stage;

import org.json.JSONObject;

public class BundleProcessor extends ActionProcessor {
    public BundleProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // "action" defaults to null when absent. The bundle carries its string form, so the
        // receiving side gets JSON text rather than an object.
        JSONObject action = JSONReader.readJSONObject(args, "action", null);
        Bundle bundle = new Bundle();
        bundle.putString("j_result_action", action.toString());
        ApplicationStack.stack().topStage().finishWithBundle(Stage.RESULT_WITH_ACTION, bundle);
    }
}
