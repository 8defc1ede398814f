/*
 * Shares text, an image, a link, music or a video to WeChat through the IWXAPI handle held by the
 * current progress dialog support. process stores that handle and the scene in fields, then calls,
 * by reflection, the public no-argument method named "process" plus args "type", so that each
 * handler can rely on both fields being set; the handlers therefore must not be called before
 * process. Each handler reads its args and stops after a log line when a required one is missing.
 * Otherwise it builds a WXMediaMessage, adds a 64 x 64 thumbnail when the message carries an
 * image, and sends it as a SendMessageToWX.Req in the chosen scene.
 */
package com.tortarix.mobile.pages.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.WXHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class WeChatProcessor extends ActionProcessor {

    /**
     * Set by each process call; every handler sends through it.
     */
    IWXAPI iwxapi;
    /**
     * One of the SendMessageToWX.Req scene constants, set by readSceneFromArgs before any handler
     * runs.
     */
    int scene;
    /**
     * Thumbnails are scaled to exactly this width and height, so a non-square picture is stretched
     * to a square.
     */
    private static final int THUMB_SIZE = 64;

    public WeChatProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // With no handle nothing can be sent, so process throws before reading any other argument.
        iwxapi = ApplicationStack.stack().getCurrentProgressDialogSupport().getIwxapi();
        if (iwxapi == null) {
            throw new Exception("微信尚未初始化!");
        }

        // The scene is read before dispatch because the handlers take no parameters and only read
        // the field.
        readSceneFromArgs();
        String action = JSONReader.readString(args, "type", null);
        if (action == null) {
            throw new Exception("未知Action");
        }
        // The lookup is case-sensitive: type "Text" reaches processText, but "text" finds no
        // method.
        String mName = "process" + action;
        Log.e("WX", String.format("执行微信Action: %s", mName));
        Method m;
        try {
            // getMethod sees only public methods without parameters, which is why the handlers are
            // public and take nothing.
            m = getClass().getMethod(mName);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        if (m != null) {
            // An exception thrown inside a handler comes out of process wrapped in an
            // InvocationTargetException.
            m.invoke(this);
        } else {
            // An unknown type is only logged, and process returns normally.
            Log.e("WX", String.format("微信Action: %s未找到", mName));
        }
    }

    /**
     * Logs the missing key together with the whole args text; every caller returns right after it,
     * so nothing is sent.
     */
    public void argumentNotFound(String name, String args) {
        Log.e("WX", String.format("参数%s在参数中未发现: %s", name, args));
    }

    public void processText() {
        String text = JSONReader.readString(args, "text", null);
        if (text == null) {
            argumentNotFound("text", args.toString());
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // This handler's transaction id is the bare millisecond time, with no type prefix.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scene = scene;
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The description repeats the text.
        msg.description = text;
        req.message = msg;

        iwxapi.sendReq(req);
    }

    public void processImage() throws UnsupportedEncodingException {
        String image = JSONReader.readString(args, "image", null);
        if (image == null) {
            argumentNotFound("image", args.toString());
            return;
        }

        // Args "image" is the base64 text of an encoded picture in any format that BitmapFactory
        // can decode.
        byte[] imageData = Base64.decode(image.getBytes("utf-8"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumbnail must be scaled before the next line recycles the source, because a
        // recycled bitmap can no longer be read.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.scene = scene;
        req.message = msg;
        iwxapi.sendReq(req);
    }

    /**
     * For example, type "img" gives "img:" followed by the current time in milliseconds.
     */
    private String buildTransaction(String type) {
        return type + ":" + System.currentTimeMillis();
    }

    public void processLink() throws UnsupportedEncodingException {
        String title = JSONReader.readString(args, "title", null);
        // Only the description is optional; it defaults to an empty string, while the other three
        // keys end the handler when they are missing.
        String description = JSONReader.readString(args, "description", "");
        String image = JSONReader.readString(args, "image", null);
        String url = JSONReader.readString(args, "url", null);
        if (title == null) {
            argumentNotFound("title", args.toString());
            return;
        }
        if (image == null) {
            argumentNotFound("thumb_image", args.toString());
            return;
        }
        if (url == null) {
            argumentNotFound("url", args.toString());
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        // The webpage object is passed to the constructor here, whereas text, image and music set
        // mediaObject after construction.
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        
        // Here the picture serves only as the link's thumbnail; the full bitmap is not sent.
        byte[] imageData = Base64.decode(image.getBytes("utf-8"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.scene = scene;
        req.message = msg;
        // The boolean that sendReq returns is only logged; the handler returns nothing either way.
        boolean r = iwxapi.sendReq(req);
        Log.e("WeChat", String.format("%b", r));
    }

    public void processMusic() throws UnsupportedEncodingException {
        String title = JSONReader.readString(args, "title", null);
        String description = JSONReader.readString(args, "description", "");
        // The thumbnail comes from "thumb_image" here, not from "image" as in processImage and
        // processLink.
        String thumbImage = JSONReader.readString(args, "thumb_image", null);
        String musicURL = JSONReader.readString(args, "music_url", null);
        String musicDataURL = JSONReader.readString(args, "music_data_url", null);
        if (title == null) {
            argumentNotFound("title", args.toString());
            return;
        }
        if (thumbImage == null) {
            argumentNotFound("thumb_image", args.toString());
            return;
        }
        if (musicURL == null) {
            argumentNotFound("music_url", args.toString());
            return;
        }
        // All four of title, thumb_image, music_url and music_data_url must be present before
        // anything is built.
        if (musicDataURL == null) {
            argumentNotFound("music_data_url", args.toString());
            return;
        }

        WXMusicObject music = new WXMusicObject();
        // The two URLs go into separate fields: music_data_url becomes musicDataUrl and music_url
        // becomes musicUrl.
        music.musicDataUrl = musicDataURL;
        music.musicUrl = musicURL;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = title;
        msg.description = description;

        byte[] imageData = Base64.decode(thumbImage.getBytes("utf-8"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.scene = scene;
        req.message = msg;
        iwxapi.sendReq(req);
    }


    public void processVideo() throws UnsupportedEncodingException {
        String title = JSONReader.readString(args, "title", null);
        String description = JSONReader.readString(args, "description", "");
        String thumbImage = JSONReader.readString(args, "thumb_image", null);
        String videoURL = JSONReader.readString(args, "video_url", null);
        if (title == null) {
            argumentNotFound("title", args.toString());
            return;
        }
        if (thumbImage == null) {
            argumentNotFound("thumb_image", args.toString());
            return;
        }
        if (videoURL == null) {
            argumentNotFound("video_url", args.toString());
            return;
        }

        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoURL;
        // The video object is passed to the constructor, and only its URL is set on it.
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = description;

        byte[] imageData = Base64.decode(thumbImage.getBytes("utf-8"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.scene = scene;
        req.message = msg;
        iwxapi.sendReq(req);
    }

    /**
     * The match ignores case, so "Timeline" selects WXSceneTimeline. A missing key or any other
     * value, such as "moments", gives WXSceneSession.
     */
    private void readSceneFromArgs() {
        String strScene = JSONReader.readString(args, "scene", "session");

        if (strScene.equalsIgnoreCase("session")) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else if (strScene.equalsIgnoreCase("timeline")) {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (strScene.equalsIgnoreCase("favorite")) {
            scene = SendMessageToWX.Req.WXSceneFavorite;
        } else {
            scene = SendMessageToWX.Req.WXSceneSession;
        }
    }
}
