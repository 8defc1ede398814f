/*
 * Shows a username and password form, posts the typed credentials as JSON to a validate path
 * resolved through the current app session, and hands a JSON object reply to
 * PageSupport.processAction. The path comes in as an intent extra set by SessionApp. The last
 * username is read from and written to JLocalStorage under STORAGE_USER_NAME_KEY. onClick checks
 * the input, disables the button, attaches the session headers and queues a Volley request. Both
 * callbacks end by re-enabling the button, and widget changes from them go through the main
 * handler.
 */
package com.tortarix.mobile.buz.session;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringResponse;
import com.android.volley.toolbox.StringResponseRequest;
import com.google.gson.Gson;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.buz.session.model.SessionValidatePostBody;
import com.tortarix.mobile.buz.session.model.ValidateErrorResp;
import com.tortarix.mobile.native_support.BaseNativeActivity;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.JLocalStorage;
import com.tortarix.mobile.util.NetworkQueueManager;
import com.tortarix.mobile.widget.JApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FastLoginActivity extends BaseNativeActivity implements View.OnClickListener {

    /**
     * The username is written under this key after a success reply, only when the remember box was
     * checked at click time.
     */
    public static String STORAGE_USER_NAME_KEY = "storaged_user_name";
    EditText userName,password;
    CheckBox remember;
    Button loginButton;
    /**
     * Holds the path from the intent extra, which is turned into a full URL through
     * AppSession.getURL on each click.
     */
    String validateURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and widget ids are looked up by name through the package helper, so these
        // names must match the resource names.
        setContentView(getPackageHelper().layout("fast_login"));
        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        validateURL = getIntent().getStringExtra(SessionApp.VALIDATE_CONTEXT_KEY);

        // init widgets
        userName = (EditText) findViewById(getPackageHelper().id("user_name"));
        password = (EditText) findViewById(getPackageHelper().id("password"));
        loginButton = (Button) findViewById(getPackageHelper().id("login_button"));
        remember = (CheckBox) findViewById(getPackageHelper().id("remember"));

        // remember is true
        remember.setChecked(true);

        // init storage entries
        String lastLoginUserName = JLocalStorage.storage().get(STORAGE_USER_NAME_KEY);

        if(lastLoginUserName != null) userName.setText(lastLoginUserName);

        // set focus
        userName.setFocusable(true);
        userName.setFocusableInTouchMode(true);
        userName.requestFocus();
        // Keeps the soft keyboard shown and resizes the window so the form stays above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // set listeners
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The session is fetched at click time, so the URL and headers follow whichever app
        // session is current then.
        AppSession session = ApplicationStack.stack().currentAppSession();
        String url = session.getURL(validateURL);

        final SessionValidatePostBody sessionValidatePostBody = new SessionValidatePostBody();
        sessionValidatePostBody.login = userName.getText().toString();
        sessionValidatePostBody.password = password.getText().toString();

        // An empty field stops here with a message keyed by resource name. This happens before the
        // button is disabled, so these paths need no re-enable.
        if(sessionValidatePostBody.login == null || sessionValidatePostBody.login.length() == 0){
            alertMessage("login_user_should_not_be_empty");
            return;
        }

        if(sessionValidatePostBody.password == null || sessionValidatePostBody.password.length() == 0){
            alertMessage("login_password_should_not_be_emtpy");
            return;
        }

        // if remember
        final boolean remembered = remember.isChecked();

        // The change is posted to the main handler, so the button updates on a later main-loop
        // turn, not at once.
        disableLoginButton();

        final Gson gson = new Gson();

        StringResponseRequest request = new StringResponseRequest(Request.Method.POST, url, gson.toJson(sessionValidatePostBody),
                new Response.Listener<StringResponse>() {
                    @Override
                    public void onResponse(StringResponse response) {

                        // A reply that is malformed or is not a JSON object makes the parse or the
                        // cast throw. In that case the network error is shown and no action runs.
                        JSONTokener jsonTokener = new JSONTokener(response.getBody());

                        try{
                            JSONObject object = (JSONObject) jsonTokener.nextValue();
                            PageSupport pageSupport = new PageSupport();
                            pageSupport.processAction(object);
                        }catch (Exception e){
                            e.printStackTrace();
                            showNetworkError();
                        }


                        // Runs whether or not the action above succeeded.
                        if(remembered){
                            JLocalStorage.storage().save(STORAGE_USER_NAME_KEY,sessionValidatePostBody.login);
                        }

                        enableLoginButton();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only an HTTP 404 body is read, as UTF-8 into a ValidateErrorResp whose msg is
                // shown and whose arrival clears the password. Any other status, or no response at
                // all, shows the generic network error.
                if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND){
                    try {
                        String body = new String(error.networkResponse.data, "utf-8");
                        try {

                            final String msg = gson.fromJson(body,ValidateErrorResp.class).msg;
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    password.setText("");
                                    alertMessageText(msg);
                                }
                            });

                        }catch (Exception e){

                            // If Gson cannot read the 404 body, the raw text is reported to
                            // analytics and a fixed fallback message is shown.
                            MobclickAgent.reportError(JApplication.globalContext(),"validateError: " + body);

                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    password.setText("");
                                    alertMessageText("系统异常");
                                }
                            });
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        showNetworkError();
                    }
                }else {
                    showNetworkError();
                }

                enableLoginButton();
            }
        });

        Map<String,String> headers = session.getHeaders();
        request.setHttpHeaders(headers);

        NetworkQueueManager.appQueue().add(request);
    }

    /**
     * Both button helpers post to the main handler, so they can be called from Volley callbacks as
     * well as the UI thread.
     */
    public void enableLoginButton(){
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                loginButton.setText(getPackageHelper().string("login"));
                loginButton.setEnabled(true);
            }
        });
    }

    public void disableLoginButton(){
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                loginButton.setText(getPackageHelper().string("login_loging"));
                loginButton.setEnabled(false);
            }
        });
    }

    /**
     * Posts the alert, so it can be called from any thread.
     */
    public void showNetworkError(){
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                alertMessage("login_network_error");
            }
        });
    }
}
