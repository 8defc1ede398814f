// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelmsg.WXWebpageObject: a shared link.
package com.tencent.mm.sdk.modelmsg;

/**
 * A web page link shared to WeChat.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
