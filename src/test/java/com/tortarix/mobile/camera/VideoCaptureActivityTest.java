/*
 * Tests the photo capture screen under Robolectric, with Camera replaced by SensorCamera, which
 * records autofocus and answers takePicture with a blank JPEG of the picture size set on the
 * camera. setUp registers a zoomable back camera 0 and a non-zoomable front camera 1, keeps their
 * Parameters in back and front so tests can read what the activity chose, and launches the host so
 * the shared ImageCollection art is loaded. open() builds the activity and then reports a preview
 * surface, which a capture needs. Controls are found among the layout root's direct children by
 * class and, for icons, by Bitmap identity with the shared art, then tapped with a single
 * ACTION_UP event.
 */
package com.tortarix.mobile.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.tortarix.mobile.R;
import com.tortarix.mobile.audiorecord.ViewRect;
import com.tortarix.mobile.util.ImageCollection;
import com.tortarix.mobile.util.RectResizeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import devhost.Host;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photo capture under Robolectric's camera: the run sets the cameras and their sizes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = VideoCaptureActivityTest.SensorCamera.class)
public class VideoCaptureActivityTest {

    /** The device's camera: takePicture hands over a JPEG of the picture size set on it. */
    @Implements(Camera.class)
    public static class SensorCamera extends ShadowCamera {
        /**
         * Counts takePicture calls on all cameras; it is static, so setUp zeroes it before each
         * test.
         */
        static int taken;
        /**
         * The last camera autoFocus was called on, so a test can fire its stored callback; it is
         * not reset, so a test must tap the shutter before reading it.
         */
        static SensorCamera focusing;
        /**
         * The Camera being shadowed, used to read the parameters the activity set on it.
         */
        @RealObject Camera real;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback cb) {
            // Calling super keeps ShadowCamera's stored callback, which invokeAutoFocusCallback
            // delivers later.
            super.autoFocus(cb);
            focusing = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            taken++;
            // The size is read at shutter time, so the JPEG has whatever picture size the activity
            // chose, such as 800x600 in the first test.
            Camera.Size size = real.getParameters().getPictureSize();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The JPEG callback runs synchronously inside takePicture; the shutter and raw
            // callbacks are never called.
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /**
     * Tests read the activity's choice of preview and picture size, flash and zoom from these, and
     * can edit them before an activity is built.
     */
    private Camera.Parameters back;
    private Camera.Parameters front;

    @Before
    public void setUp() {
        // Drops cameras registered by an earlier test, so only this test's cameras exist.
        ShadowCamera.clearCameraInfo();
        SensorCamera.taken = 0;
        // Only the back camera supports zoom, which is why the zoom bar is hidden on the front
        // camera.
        back = camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, true);
        front = camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, false);
        // the launcher loads the art before any other screen opens
        Host.launch(null);
    }

    /**
     * Registers a camera with this id and facing, puts three 4:3 preview and picture sizes in its
     * parameters as comma-separated "WxH" lists, and sets max zoom 30; with it, a zoom bar
     * progress of 50 is expected to give zoom 15.
     */
    private static Camera.Parameters camera(int id, int facing, boolean zoom) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera c = Camera.open(id);
        Camera.Parameters p = c.getParameters();
        p.set("preview-size-values", "2560x1920,1440x1080,640x480");
        p.set("picture-size-values", "3264x2448,1280x960,800x600");
        p.set("zoom-supported", String.valueOf(zoom));
        p.set("max-zoom", "30");
        // Released once its parameters are taken; the activity opens the camera itself.
        c.release();
        return p;
    }

    /** Starts the capture screen; the engine then reports its preview surface as ready. */
    private VideoCaptureActivity open() {
        VideoCaptureActivity a = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
        // Runs the tasks posted while the activity was created and resumed.
        shadowOf(getMainLooper()).idle();
        surfaceReady(a);
        return a;
    }

    private static void surfaceReady(VideoCaptureActivity a) {
        // Reports a 1080x1440 surface through the texture view's own listener; 0 is the GL texture
        // name.
        texture(a).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        // Lets tasks posted up to 300 ms after the surface report run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static ViewGroup frame(Activity a) {
        // The first child of the content view is the activity's layout root; every control the
        // tests look up is a direct child of it.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextureView texture(Activity a) {
        return (TextureView) child(a, TextureView.class, null);
    }

    /** The control of that class (showing that picture, when given). */
    private static View child(Activity a, Class<?> cls, Bitmap bm) {
        // Only direct children are searched and the first match wins; icons match by identity, so
        // bm must be the same Bitmap object the activity set.
        for (int i = 0; i < frame(a).getChildCount(); i++) {
            View v = frame(a).getChildAt(i);
            if (cls.isInstance(v) && (bm == null || bitmap(v) == bm)) {
                return v;
            }
        }
        return null;
    }

    private static Bitmap bitmap(View v) {
        // Throws ClassCastException unless v is an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    private static void tap(View v) {
        // A lone ACTION_UP at (0, 0) with zero times is what the controls react to as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static ImageCollection art() {
        return ImageCollection.collection();
    }

    @Test
    public void capturesAndReturnsTheAcceptedPicture() {
        VideoCaptureActivity a = open();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Of the three 4:3 preview sizes the one whose long side equals the surface's 1440 is
        // chosen, and the picture size is the smallest; the texture view is laid out in portrait,
        // 1080 wide and 1440 high.
        assertEquals("1440x1080", back.get("preview-size"));
        assertEquals("800x600", back.get("picture-size"));
        assertEquals(1080, texture(a).getLayoutParams().width);
        assertEquals(1440, texture(a).getLayoutParams().height);

        // The flash control starts on the auto icon; each tap cycles auto, on, off and back to
        // auto, with the icon following the mode.
        CameraSwitcher flash = (CameraSwitcher) child(a, CameraSwitcher.class, art().getLightAuto());
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(View.VISIBLE, child(a, ImageView.class, art().getCameraSwitch()).getVisibility());
        tap(flash);
        assertEquals("on", back.getFlashMode());
        assertSame(art().getLightOpen(), bitmap(flash));
        tap(flash);
        assertEquals("off", back.getFlashMode());
        assertSame(art().getLightClosed(), bitmap(flash));
        tap(flash);
        assertEquals("auto", back.getFlashMode());

        SeekBar zoom = (SeekBar) child(a, SeekBar.class, null);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        zoom.setProgress(50);
        assertEquals(15, back.getZoom());

        // autofocus never reports: the picture is taken after one second, once for a double tap
        tap(child(a, ImageView.class, art().getCameraTaken()));
        tap(child(a, ImageView.class, art().getCameraTaken()));
        // 999 ms is one short of the one-second fallback, so nothing is taken yet; the next
        // millisecond reaches it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, SensorCamera.taken);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, SensorCamera.taken);

        Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
        byte[] jpeg = preview.getByteArrayExtra("data");
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The camera gave an 800x600 picture, yet the one handed to the preview is 720 wide and
        // 960 high.
        assertEquals(720, picture.getWidth());
        assertEquals(960, picture.getHeight());

        ImagePreviewActivity p = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        assertEquals(720, bitmap(p.findViewById(R.id.preview_image)).getWidth());
        p.findViewById(R.id.preview_accept).performClick();
        // Passes the preview's result back to the capture screen as Android would on its finish.
        shadowOf(a).receiveResult(preview, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertArrayEquals(jpeg, shadowOf(a).getResultIntent().getByteArrayExtra("data"));
    }

    @Test
    public void retakingInThePreviewKeepsTheCaptureScreenOpen() {
        VideoCaptureActivity a = open();
        tap(child(a, ImageView.class, art().getCameraTaken()));
        // A successful focus takes the picture at once.
        SensorCamera.focusing.invokeAutoFocusCallback(true, null);
        assertEquals(1, SensorCamera.taken);
        // After that, the one-second fallback takes no second picture.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, SensorCamera.taken);

        Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
        ImagePreviewActivity p = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        p.findViewById(R.id.preview_retake).performClick();
        // Retake finishes the preview, and the capture screen stays open.
        assertTrue(p.isFinishing());
        shadowOf(a).receiveResult(preview, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertFalse(a.isFinishing());
        // back on the capture screen, the new preview surface allows the next capture
        surfaceReady(a);
        tap(child(a, ImageView.class, art().getCameraTaken()));
        SensorCamera.focusing.invokeAutoFocusCallback(true, null);
        assertEquals(2, SensorCamera.taken);
    }

    @Test
    public void noCameraOrNoPreviewSizeFinishesWithItsCode() {
        // Without preview sizes the activity finishes during setup, so open() is not used; the
        // code is read from the result's "code" extra, with 0 as default.
        back.remove("preview-size-values");
        VideoCaptureActivity a = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(VideoCaptureActivity.CAMERA_PREVIEW_SIZE_EMPTY, shadowOf(a).getResultIntent().getIntExtra("code", 0));
        // With no cameras registered at all, the result code is CAMERA_NOT_SUPPORTED instead.
        ShadowCamera.clearCameraInfo();
        a = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(VideoCaptureActivity.CAMERA_NOT_SUPPORTED, shadowOf(a).getResultIntent().getIntExtra("code", 0));
    }

    @Test
    public void frontCameraHasNoFlashAndOneCameraNoSwitch() {
        VideoCaptureActivity a = open();
        TextureView preview = texture(a);
        // Switching to the front camera removes the old preview view; the next capture needs the
        // new surface.
        tap(child(a, ImageView.class, art().getCameraSwitch()));
        // the removed preview view loses its surface, which the engine reports
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        shadowOf(getMainLooper()).idle();
        surfaceReady(a);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera ends with flash off and the flash control hidden; the zoom bar is gone
        // because its camera does not support zoom.
        assertEquals("off", front.getFlashMode());
        assertEquals(View.GONE, child(a, CameraSwitcher.class, null).getVisibility());
        assertEquals(View.VISIBLE, child(a, ImageView.class, art().getCameraSwitch()).getVisibility());
        assertEquals(View.GONE, child(a, SeekBar.class, null).getVisibility());

        // With only the back camera registered, flash is shown but the switch icon is hidden.
        ShadowCamera.clearCameraInfo();
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, true);
        a = open();
        assertEquals(View.VISIBLE, child(a, CameraSwitcher.class, null).getVisibility());
        assertEquals(View.GONE, child(a, ImageView.class, art().getCameraSwitch()).getVisibility());
    }

    @Test
    public void previewSizesTooLargeForTheScreenFallBack() {
        // The sizes are changed after opening; the helper reads them through c.
        Camera c = Camera.open(0);
        back.set("preview-size-values", "3840x2160,2560x1920");
        // Both sizes exceed the 1080x1920 screen, yet 2560 wide is still returned rather than
        // nothing.
        assertEquals(2560, RectResizeHelper.getBestPreviewSize(c, 1080, 1920).width);
        // A 1920x800 frame comes back as 800 wide and 1920 high on the portrait screen.
        ViewRect wide = RectResizeHelper.getBestPreviewFrameSize(c.new Size(1920, 800), 1080, 1920);
        assertEquals(800, (int) wide.getWidth());
        assertEquals(1920, (int) wide.getHeight());
    }
}
