// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelmsg.WXMusicObject: shared music.
package com.tencent.mm.sdk.modelmsg;

/**
 * Music shared to WeChat: the page to open and the stream to play.
 */
public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    public String musicDataUrl;
}
