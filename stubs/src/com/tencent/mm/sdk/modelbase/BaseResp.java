// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelbase.BaseResp: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer to a request; errCode 0 means done, a negative code tells why not.
 */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
}
