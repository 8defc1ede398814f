// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelmsg.WXVideoObject: a shared video.
package com.tencent.mm.sdk.modelmsg;

/**
 * A video link shared to WeChat.
 */
public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
}
