package com.tortarix.mobile.buz.session.model;

/**
 * Credentials that FastLoginActivity posts as JSON to the validate path.
 */
public class SessionValidatePostBody {
    public String login;
    public String password;
}
