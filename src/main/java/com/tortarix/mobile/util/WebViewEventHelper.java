package com.tortarix.mobile.util;

import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.IStage;
import com.tortarix.mobile.view.Stage;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fires a DOM event, with the memo as its detail, in the page of every stage on the stack.
 */
public class WebViewEventHelper {

    public static void dispatchEventToAllWebViews(String event, JSONObject memo) {
        String code = String.format("var evt = document.createEvent('Event');"
                + "evt.initEvent(%s, true, true);evt.detail = %s;document.dispatchEvent(evt);",
                JSONObject.quote(event), memo == null ? "null" : memo.toString());
        for (IStage stage : new ArrayList<IStage>(ApplicationStack.stack().getAppStages())) {
            if (stage instanceof Stage && ((Stage) stage).getAppView() != null) {
                WebViewUtil.runJavascript(((Stage) stage).getAppView(), code);
            }
        }
    }
}
