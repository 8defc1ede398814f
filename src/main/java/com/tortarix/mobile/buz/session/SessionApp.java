/*
 * Native app entry that opens FastLoginActivity and passes it the validate path as the
 * validate_url intent extra. The path defaults to VALIDATE_URL and is replaced when the
 * constructor's JSON arguments contain that key.
 */
package com.tortarix.mobile.buz.session;

import android.content.Intent;
import android.os.Bundle;

import com.tortarix.mobile.native_support.NativeApp;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.widget.JApplication;

import org.json.JSONObject;

public class SessionApp extends NativeApp {

    public static String VALIDATE_URL = "/nebula_mobile/fast_mobile_auth.json";
    public static String VALIDATE_CONTEXT_KEY = "validate_url";

    String validateURL = SessionApp.VALIDATE_URL;

    public SessionApp(JSONObject args) {
        super(args);

        if(this.args.has(VALIDATE_CONTEXT_KEY)){
            validateURL = JSONReader.readString(this.args,VALIDATE_CONTEXT_KEY,SessionApp.VALIDATE_URL);
        }
    }

    @Override
    public void startNativeApp() {

        Intent intent = new Intent(JApplication.globalContext(),FastLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(VALIDATE_CONTEXT_KEY,validateURL);
        intent.putExtras(bundle);
        // Started for result with request code 1 through the application stack, not directly from
        // the global context.
        ApplicationStack.stack().startActivityForResult(intent, 1);
    }
}
