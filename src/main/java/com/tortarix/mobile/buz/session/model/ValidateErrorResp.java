package com.tortarix.mobile.buz.session.model;

/**
 * Body of a rejected login (HTTP 404): the message shown to the user.
 */
public class ValidateErrorResp {
    public String msg;
}
