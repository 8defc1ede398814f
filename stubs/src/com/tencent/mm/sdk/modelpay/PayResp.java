// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelpay.PayResp: WeChat's answer to a PayReq.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * WeChat's answer to a PayReq, naming the prepay id it answers.
 */
public class PayResp extends BaseResp {
    public String prepayId;
}
