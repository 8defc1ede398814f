package com.tortarix.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The pictures of the capture screen's controls (flash modes, shutter, camera switch, zoom bar),
 * found by drawable name and decoded at their own pixel size. One collection is shared, made by
 * initImageCollection.
 */
public class ImageCollection {

    private static ImageCollection collection;

    private Context context;
    private PackageHelper packageHelper;
    private Bitmap lightAuto;
    private Bitmap lightOpen;
    private Bitmap lightClosed;
    private Bitmap cameraTaken;
    private Bitmap cameraSwitch;

    private ImageCollection(Context context, PackageHelper packageHelper) {
        this.context = context;
        this.packageHelper = packageHelper;
    }

    public static void initImageCollection(Context context, PackageHelper packageHelper) {
        collection = new ImageCollection(context.getApplicationContext(), packageHelper);
    }

    public static ImageCollection collection() {
        return collection;
    }

    private Bitmap bitmap(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(this.context.getResources(), this.packageHelper.drawable(name), options);
    }

    public Bitmap getLightAuto() {
        if (lightAuto == null) {
            lightAuto = bitmap("camera_light_auto");
        }
        return lightAuto;
    }

    public Bitmap getLightOpen() {
        if (lightOpen == null) {
            lightOpen = bitmap("camera_light_on");
        }
        return lightOpen;
    }

    public Bitmap getLightClosed() {
        if (lightClosed == null) {
            lightClosed = bitmap("camera_light_off");
        }
        return lightClosed;
    }

    public Bitmap getCameraTaken() {
        if (cameraTaken == null) {
            cameraTaken = bitmap("camera_taken");
        }
        return cameraTaken;
    }

    public Bitmap getCameraSwitch() {
        if (cameraSwitch == null) {
            cameraSwitch = bitmap("camera_switch");
        }
        return cameraSwitch;
    }

    /**
     * The zoom bar's thumb, scaled like the rest of the layout to a frame of w x h pixels.
     */
    public Drawable getProgressThumb(int w, int h) {
        return scaled("camera_progress_thumb", w, h);
    }

    /**
     * The zoom bar's track, scaled to a frame of w x h pixels.
     */
    public Drawable getProgressBG(int w, int h) {
        return scaled("camera_progress_bg", w, h);
    }

    /**
     * The picture is drawn for the 1080 x 1920 layout; the smaller of the two scales keeps its
     * shape inside the frame.
     */
    private Drawable scaled(String name, int w, int h) {
        Bitmap bm = bitmap(name);
        float s = Math.min(RectResizeHelper.scaleWidth(w), RectResizeHelper.scaleHeight(h));
        Bitmap sized = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * s)),
                Math.max(1, Math.round(bm.getHeight() * s)), true);
        return new BitmapDrawable(this.context.getResources(), sized);
    }
}
