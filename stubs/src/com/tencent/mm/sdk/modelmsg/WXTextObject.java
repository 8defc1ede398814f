// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelmsg.WXTextObject: shared text.
package com.tencent.mm.sdk.modelmsg;

/**
 * Text shared to WeChat.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
