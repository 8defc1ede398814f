// Stand-in for the WeChat SDK's (libammsdk) com.tencent.mm.sdk.modelmsg.SendMessageToWX: share requests.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Sharing a message to WeChat.
 */
public class SendMessageToWX {

    /** Shares message into a chat, the moments timeline or the favourites. */
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public static final int WXSceneFavorite = 2;

        public WXMediaMessage message;
        public int scene;
    }
}
