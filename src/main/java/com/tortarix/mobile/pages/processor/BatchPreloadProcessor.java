/*
 * Refreshes preload data from the "preloads" array through PreloadManager, then runs the "done"
 * action once the manager calls back. If dispatching "done" throws, the error is printed and
 * control goes to the base class's reRun.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.preload.PreloadManager;

import org.json.JSONArray;
import org.json.JSONObject;

// args: {"preloads": [...], "done": {}}

public class BatchPreloadProcessor extends ActionProcessor {

    public BatchPreloadProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // Both keys are required: getJSONArray and getJSONObject throw a JSONException when a key
        // is missing or holds the wrong type, so no refresh starts in that case.
        JSONArray preloads = args.getJSONArray("preloads");
        final JSONObject done = args.getJSONObject("done");

        PreloadManager.manager().refreshPreloadData(preloads, new Runnable() {
            @Override
            public void run() {
                try {
                    new PageSupport().processAction(done);
                } catch (Exception e) {
                    e.printStackTrace();
                    reRun();
                }
            }
        });
    }
}
