/*
 * Checks the WeChat action, which turns a JSON description of a share into a SendMessageToWX
 * request on the app's WeChat API object. The first test launches the app, takes that object as a
 * WXAppStandIn and shares one message per type through share. It compares scene, media object and
 * thumbnail for each. The second test rebuilds the app from info.json without its weixin entry, so
 * no API object exists, and checks that the action fails with a logged error. Both end with
 * Host.stop.
 */
package com.tortarix.mobile.pages.processor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.pages.PageSupport;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import devhost.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * WeChat sharing: the WeChat action, dispatched as a server reply would be, sending
 * SendMessageToWX requests to the WeChat stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatProcessorTest {
    WXAppStandIn wx;

    SendMessageToWX.Req share(String args) throws Exception {
        // The count taken before dispatch makes the request at index n the one this call produced,
        // even after earlier shares.
        int n = wx.sent().size();
        new PageSupport().processAction(new JSONObject().put("action", "WeChat").put("args", new JSONObject(args)));
        // args is the failure message, naming the share that never arrived.
        assertTrue(args, Host.pumpUntil(() -> wx.sent().size() > n, 5000));
        return (SendMessageToWX.Req) wx.sent().get(n);
    }

    static void assertThumb(WXMediaMessage msg) {
        // Every thumbnail is expected at 64 by 64 pixels, whatever the source size.
        Bitmap thumb = BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length);
        assertEquals(64, thumb.getWidth());
        assertEquals(64, thumb.getHeight());
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void eachTypeSendsItsMessageToTheChosenScene() throws Exception {
        Host.launch(null);
        wx = (WXAppStandIn) Application.app.getIwxapi();
        // A 120 by 90 red bitmap, PNG-encoded and turned into base64 without line breaks so it
        // fits in a JSON string.
        Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        SendMessageToWX.Req req = share("{type:'Text',text:'hi there',scene:'timeline'}");
        // The scene name timeline maps to WXSceneTimeline; a text share also copies the text into
        // the description.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hi there", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("hi there", req.message.description);

        req = share("{type:'Image',image:'" + image + "'}");
        // With no scene given, the share goes to the chat session scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        Bitmap sent = BitmapFactory.decodeByteArray(((WXImageObject) req.message.mediaObject).imageData, 0,
                ((WXImageObject) req.message.mediaObject).imageData.length);
        // The image itself keeps its 120 pixel width; only the thumbnail is scaled.
        assertEquals(120, sent.getWidth());
        assertThumb(req.message);

        req = share("{type:'Link',title:'T',description:'D',url:'http://example.org/p',image:'" + image
                + "',scene:'favorite'}");
        // favorite selects WXSceneFavorite, and the image of a link becomes its thumbnail.
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene);
        assertEquals("http://example.org/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        assertThumb(req.message);

        req = share("{type:'Music',title:'Song',thumb_image:'" + image
                + "',music_url:'http://example.org/m',music_data_url:'http://example.org/m.mp3'}");
        // music_url and music_data_url map to musicUrl and musicDataUrl, and thumb_image gives the
        // thumbnail.
        WXMusicObject music = (WXMusicObject) req.message.mediaObject;
        assertArrayEquals(new String[]{"http://example.org/m", "http://example.org/m.mp3"},
                new String[]{music.musicUrl, music.musicDataUrl});
        assertThumb(req.message);

        req = share("{type:'Video',title:'Clip',thumb_image:'" + image + "',video_url:'http://example.org/v'}");
        assertEquals("http://example.org/v", ((WXVideoObject) req.message.mediaObject).videoUrl);
        assertEquals("Clip", req.message.title);
        assertThumb(req.message);

        int n = wx.sent().size();
        // A Text share without text is dropped: after 1500 ms of pumping, no new request was sent.
        new PageSupport().processAction(new JSONObject("{action:'WeChat',args:{type:'Text'}}"));
        Host.pump(1500);
        assertEquals("a Text without text sends nothing", n, wx.sent().size());
    }

    @Test
    public void withoutAWeChatAppIdTheActionFailsAndTheAppStaysUp() throws Exception {
        // info.json from the app's assets, minus the weixin key, is copied into a new InfoLoader
        // before the app is built, so the app starts with no WeChat app id.
        JSONObject info = new JSONObject(IOUtils.toString(RuntimeEnvironment.getApplication().getAssets().open("info.json")));
        info.remove("weixin");
        Application.app = null;
        InfoLoader._infoLoader = new InfoLoader();
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            InfoLoader._infoLoader.getInfo().put(key, info.get(key));
        }
        Host.backend();
        Robolectric.buildActivity(Application.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Without an app id, the app has no WeChat API object.
        assertEquals(null, Application.app.getIwxapi());

        new PageSupport().processAction(new JSONObject("{action:'WeChat',args:{type:'Text'}}"));
        // The failure is logged under the ActionProcessor tag with an exception carrying this
        // exact message, and the poll looks for that log item.
        assertTrue(Host.pumpUntil(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActionProcessor")) {
                if (item.throwable != null && "微信尚未初始化!".equals(item.throwable.getMessage())) {
                    return true;
                }
            }
            return false;
        }, 5000));
        Host.pump(1500);
        // After further pumping the activity is not finishing, so the failed action did not bring
        // the app down.
        assertFalse(Application.app.isFinishing());
    }
}
