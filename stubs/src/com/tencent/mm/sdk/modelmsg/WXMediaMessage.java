// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelmsg.WXMediaMessage: a message to share.
package com.tencent.mm.sdk.modelmsg;

/**
 * A message shared to WeChat: a media object with title, description and thumbnail bytes.
 */
public class WXMediaMessage {

    /** The content of a message: text, image, web page, music or video. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
