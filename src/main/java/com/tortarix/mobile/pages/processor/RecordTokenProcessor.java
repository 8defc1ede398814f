/*
 * Stores an optional "token" and an optional "csrf" in the current app session, each only when
 * present. If "done" is given, it then finishes the top stage with RESULT_WITH_ACTION and passes
 * "done" as a JSON string under "j_result_action".
 */
package com.tortarix.mobile.pages.processor;

import android.os.Bundle;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.Stage;

import org.json.JSONObject;

public class RecordTokenProcessor extends ActionProcessor{
    public RecordTokenProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String token = readStringFromArgs("token", null);
        if (token != null) {
            ApplicationStack.stack().currentAppSession().setNewToken(token);
        }
        String csrf = readStringFromArgs("csrf", null);
        if (csrf != null) {
            ApplicationStack.stack().currentAppSession().setNewCSRF(csrf);
        }

        JSONObject done = readJSONObjectFromArgs("done", null);
        // Without "done", the credentials are still saved but the top stage stays open.
        if (done != null) {
            Bundle bundle = new Bundle();
            bundle.putString("j_result_action", done.toString());
            ApplicationStack.stack().topStage().finishWithBundle(Stage.RESULT_WITH_ACTION, bundle);
        }
    }
}
