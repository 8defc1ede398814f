/*
 * Runs a full-screen portrait photo capture screen on the legacy android.hardware.Camera API,
 * drawing the preview into a TextureView inside a FrameLayout. onResume opens the camera and sizes
 * and attaches the preview view. The surface callbacks then build the flash, shutter, switch and
 * zoom overlays and start the preview; tearing down the surface releases the camera, or reopens
 * the next camera during a switch. A tap on the shutter autofocuses and takes a JPEG, which is
 * rotated by the accelerometer orientation, cropped to 4:3, scaled, recompressed and sent to
 * ImagePreviewActivity. An accepted preview returns RESULT_OK to the caller, and setup failures
 * return CAPTURE_ERROR with a code and message.
 */
package com.tortarix.mobile.camera;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tortarix.mobile.audiorecord.ViewRect;
import com.tortarix.mobile.util.ImageCollection;
import com.tortarix.mobile.util.RectResizeHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Shared state is the open Camera, the selected camera index, flash mode, zoom target and capture
 * flag; all of it is touched from main-thread callbacks.
 */
@TargetApi(14)
public class VideoCaptureActivity extends Activity implements TextureView.SurfaceTextureListener {

    public static final String TAG = "VideoCaptureActivity";


    /**
     * Values 1 to 4 go into the "code" extra of a CAPTURE_ERROR result, naming which setup step
     * failed.
     */
    public static final int CAMERA_NOT_SUPPORTED = 1;
    public static final int CAMERA_OPEN_FAILED = 2;
    public static final int CAMERA_PREVIEW_SIZE_EMPTY = 3;
    public static final int CAMERA_PREVIEW_ERROR = 4;
    /**
     * Activity result codes; CAPTURE_ERROR is set by finishWithCodeAndMsg.
     */
    public static final int CAPTURE_DONE = 30600;
    public static final int CAPTURE_ERROR = 30601;
    /**
     * Indexed by flashMode, so index 0 is auto, 1 is on and 2 is off; currentFlashBitmap uses the
     * same order for its icons.
     */
    public static final String[] FLASH_TYPES = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};

    private FrameLayout frameLayout;
    private TextureView mTextureView;
    private Camera mCamera;
    private int cameraCount;
    private Camera.CameraInfo []cameraInfo;
    /**
     * Index into cameraInfo and the id passed to Camera.open; detectCamera and changeCamera both
     * change it.
     */
    private int currentCameraIndex = 0;
    private Handler handler;
    private Handler uiHandler;
    private int screenWidth;
    private int screenHeight;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private Camera.PictureCallback mPicture;
    private CameraSwitcher cameraLightSwitcher;
    private ImageView cameraTaken;
    private ImageView cameraSwitcher;
    /**
     * Set by changeCamera so that onSurfaceTextureDestroyed reopens a camera instead of only
     * releasing it.
     */
    private boolean isChangeCamera = false;
    /**
     * Index into FLASH_TYPES, cycled by changeFlashMode and reset to 0 on each new surface.
     */
    private int flashMode = 0 ;
    /**
     * Finger distance when a two-finger pinch first moves; 0 means no pinch has been measured yet.
     */
    private float baseValue=0 ;
    private boolean isZooming = false;
    /**
     * Blocks a second shutter tap from starting another capture; only initAdditionalViews clears
     * it, on the next surface.
     */
    private boolean isTaking = false;
    /**
     * Zoom step last asked for by the seek bar; the zoom listener steers smooth zoom back to it.
     */
    private int currentZoom = 0;
    /**
     * Short side in pixels of the saved image, also passed as the hint for choosing the camera
     * picture size.
     */
    private int fitSize;
    private SeekBar seekBar;

    /**
     * 0 to 3 from the accelerometer listener, read by processPicture to pick the rotation.
     */
    private int detectedOrientation;
    /**
     * Builds the window and views and creates the picture and sensor callbacks; the camera is
     * opened later in onResume, and the sensor listener is registered there too.
     */
    @TargetApi(14)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        uiHandler = new Handler(Looper.getMainLooper());
        mTextureView = new TextureView(this);
        mTextureView.setSurfaceTextureListener(this);
        // On one device brand, lifting a finger from the preview triggers a single autofocus, and
        // a long toast is shown. The listener calls mCamera directly, so it assumes a camera is
        // open.
        if(Build.BRAND.equals("Meizu"))
        {

            mTextureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                            mCamera.autoFocus(null);
                            break;
                        default:
                            break;
                    }

                    return true;
                }
            });

            Toast.makeText(this, "单击屏幕对焦", Toast.LENGTH_LONG).show();
        }

        // Example: a 1920x1080 capture comes out 960x720 before rotation; see processPicture.
        fitSize = 720 ;
        ActionBar ab = getActionBar();
        if (ab!=null){
            ab.hide();
        }

        // Routes the JPEG bytes from Camera.takePicture to onCameraPictureTaken.
        mPicture = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                onCameraPictureTaken(data);
            }
        };

        detectedOrientation = 0 ;
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Maps gravity on the screen axes to a coarse orientation and keeps the last one when no
        // axis passes 8 m/s². Example: x = 9.5, y = 1 gives 1; x = 5, y = 5 keeps the previous
        // value.
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {

                float  xValue = event.values[0];
                float  yValue = event.values[1];
                int newOrientation = detectedOrientation;
                String rotation ="ROTATION_90";
                // X is tested before Y, so a reading with both axes over 8 counts as a sideways
                // tilt.
                if (xValue >8.0f) {
                    newOrientation = 1;
                    rotation = "ROTATION_90";
                } else if (xValue <-8.0f) {
                    newOrientation = 3;
                    rotation ="ROTATION_270";
                }

                else if (yValue >8.0f) {
                    newOrientation = 0 ;
                    rotation = "ROTATION_0";

                } else if (yValue <-8.0f) {
                    newOrientation = 2;
                    rotation = "ROTATION_180";
                }
                // Only a change of quadrant updates the field and calls the hook, so steady
                // readings do nothing.
                if (newOrientation != detectedOrientation) {

                    detectedOrientation = newOrientation ;
                    Log.e(TAG, rotation) ;
                    onDetectedRotationChange();



                }


            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

    }
    /**
     * Maps a two-finger spread to a smooth zoom target. The first move with two pointers only
     * records baseValue, and later moves compare against it.
     */
    private void processResize(View v, MotionEvent event){
        if (event.getAction() ==  MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            //滑动的距离 用勾股定理计算
            float value = (float) Math.sqrt(x * x + y * y);

            // baseValue is cleared only in initAdditionalViews, so the first measured distance
            // stays the base for all later pinches on the same surface.
            if(baseValue==0){
                baseValue = value ;
            }else{

                // Spreads under 10 px are ignored. Shrinking the distance by 10 px or more reaches
                // an empty branch, so zoom never goes down here.
                if(value - baseValue >=10){
                    //放大图片

                    float scale = value/baseValue;   //当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。
                    // Example: base 200, now 300 gives scale 1.5 and then 0.5, so the target is
                    // half of getMaxZoom. At 500 the scale is 2.5 and then 1.5, which fails the
                    // check below, so no zoom starts.
                    if(scale>1.0f){
                        scale = scale -1 ;
                    }
                    //设置最大放大倍数
                    if(scale<1.0f){
                        int maxScale = mCamera.getParameters().getMaxZoom();
                        int  curScale = (int)(maxScale * scale);

                        mCamera.startSmoothZoom(curScale);
                    }

                }else if(value - baseValue<=-10){
                    //缩小图片

                }
            }
        }
    }


    /**
     * Accelerometer service, sensor and listener; registered in onResume and unregistered in
     * onPause and when a picture is taken.
     */
    private SensorManager manager ;
    private Sensor sensor ;
    private SensorEventListener sensorListener;


    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);

        // Detaching the TextureView destroys its surface, so onSurfaceTextureDestroyed runs and
        // stops and releases the camera while isChangeCamera is false.
        this.frameLayout.removeView(mTextureView);
        removeAdditionalViews();
        this.manager.unregisterListener(sensorListener);
        // The preview start and the autofocus fallback would use the released camera.
        uiHandler.removeCallbacksAndMessages(null);

    }

    @Override
    protected  void onResume(){
        super.onResume();

        MobclickAgent.onResume(this);

        // Order matters: the preview size needs the screen size and an open camera, and
        // prepareCamera needs previewSize.
        detectScreenSize();
        detectCamera();
        // finishWithCodeAndMsg only calls finish() and returns to its caller, so these checks stop
        // onResume from using a camera that was never opened or a null previewSize.
        if (isFinishing()) {
            return;
        }
        detectBestPreviewSize();
        if (isFinishing()) {
            return;
        }
        detectBestPreviewFrameSize();
        prepareCamera();
        this.manager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);


    }
    private void detectScreenSize(){
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point outsize = new Point();

        d.getSize(outsize);
        screenWidth = outsize.x;
        screenHeight = outsize.y;
        Log.e(TAG, String.format("Screen: %d x %d", screenWidth, screenHeight));

    }
    /**
     * Asks RectResizeHelper for the preview size that best fits the screen; a null result ends the
     * activity with CAMERA_PREVIEW_SIZE_EMPTY.
     */
    private void detectBestPreviewSize(){
        previewSize = RectResizeHelper.getBestPreviewSize(mCamera, screenWidth, screenHeight);
        if(previewSize ==null ){
            finishWithCodeAndMsg(CAMERA_PREVIEW_SIZE_EMPTY, "无法取得相机的预览尺寸");
            return;
        }
        Log.e(TAG, String.format("Detect preview size( %d, %d )", previewSize.width, previewSize.height));
    }
    /**
     * Sizes the TextureView for the chosen preview size and attaches it; attaching leads to
     * onSurfaceTextureAvailable once its surface exists.
     */
    private void detectBestPreviewFrameSize(){

        ViewRect vr = RectResizeHelper.getBestPreviewFrameSize(previewSize, screenWidth, screenHeight);
        Log.e(TAG, String.format("Detect preview frame size( %d, %d )", (int)vr.getWidth(), (int)vr.getHeight()));
        mTextureView.setLayoutParams(vr.getFrameLayoutParams());
        // During a camera switch this runs inside onSurfaceTextureDestroyed, so the re-add is
        // posted to run after that callback returns; it appends the view at the end of the
        // children.
        if(isChangeCamera){

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.addView(mTextureView, frameLayout.getChildCount());
                }
            });

        }else {
            frameLayout.addView(mTextureView);
        }
    }
    /**
     * The processed JPEG goes in the "data" extra, and the preview's answer comes back to
     * onActivityResult with request code 0.
     */
    private void onCameraPictureTaken(byte[] data){


        Intent i = new Intent(this, ImagePreviewActivity.class);
        i.putExtra("data", processPicture(data));
        startActivityForResult(i, 0);

    }
    /**
     * Runs each time the TextureView gets a surface: on every resume and after every camera
     * switch. The overlays are built here because their layout uses frameLayout's measured width
     * and height.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        Log.e(TAG, String.format("TextureView: %d : %d", width, height));
        initAdditionalViews();
        addAdditionalViews();
        initCameraDetailView();
        // Ends the activity when no camera is open, but the preview task below is still posted.
        if(this.mCamera==null){
            finishWithCodeAndMsg(CAMERA_OPEN_FAILED, "摄像机打开异常");
        }
        // Preview starts 300 ms later on the main looper; onPause drops this task if the screen
        // leaves first.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
                    mCamera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                    finishWithCodeAndMsg(CAMERA_PREVIEW_ERROR, "摄像头预览异常");
                }
            }
        }, 300);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Called when the TextureView is detached, from onPause or changeCamera. The camera is always
     * stopped and released here.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e(TAG, "Camera close");

        mCamera.stopPreview();
        mCamera.release();

        // Switch path: opens the camera chosen by changeCamera, then resizes and re-adds the
        // TextureView; its new surface brings back onSurfaceTextureAvailable, which rebuilds the
        // overlays and starts the preview.
        if(isChangeCamera) {
            Log.e(TAG, "Camera change");
            mCamera = Camera.open(currentCameraIndex);
            detectBestPreviewSize();
            detectBestPreviewFrameSize();
            prepareCamera();

            isChangeCamera = false ;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Reads the info of every camera and opens one; when the device has no camera the activity
     * finishes with CAMERA_NOT_SUPPORTED.
     */
    private void detectCamera(){
        cameraCount = Camera.getNumberOfCameras();

        if(cameraCount == 0){
            finishWithCodeAndMsg(CAMERA_NOT_SUPPORTED, "不支持照相机");
            return;
        }
        cameraInfo = new Camera.CameraInfo[cameraCount] ;
        // Each back-facing camera overwrites the index, so the highest-numbered back camera wins.
        // With no back camera the index keeps its old value, which is 0 on the first run.
        for (int i = 0 ; i<cameraCount;i++){
            cameraInfo[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo[i]);
            if (cameraInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                currentCameraIndex = i ;
            }

        }
        // Camera.open throws RuntimeException when the camera cannot be opened; that ends the
        // activity with CAMERA_OPEN_FAILED.
        try {
            mCamera = Camera.open(currentCameraIndex);
        } catch (RuntimeException e) {
            finishWithCodeAndMsg(CAMERA_OPEN_FAILED, "摄像机打开异常");
        }


    }

    /**
     * Depends on cameraInfo being filled by detectCamera before it is called.
     */
    private boolean isFrontCamera(){
        return cameraInfo[currentCameraIndex].facing ==Camera.CameraInfo.CAMERA_FACING_FRONT ;
    }

    /**
     * Applies focus, preview size, orientation, JPEG quality, picture size and flash in one
     * setParameters call, then attaches the zoom listener. Needs mCamera and previewSize to be
     * set.
     */
    private void prepareCamera(){

        Camera.Parameters cp = mCamera.getParameters();
        List supportFocus = cp.getSupportedFocusModes();

        // Continuous-picture focus is used when offered; otherwise plain auto focus, which takePic
        // triggers on each capture.
        if(supportFocus != null && supportFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else{
            cp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        cp.setPreviewSize(previewSize.width, previewSize.height);
        // The preview is always turned 90 degrees for portrait display; the saved image is rotated
        // separately in processPicture.
        mCamera.setDisplayOrientation(90);
        cp.setJpegQuality(50);
        // Picture size comes from the supported list matched against fitSize; when the helper
        // returns null the camera keeps its default.
        Camera.Size ps = RectResizeHelper.getBestPictureSize(cp.getSupportedPictureSizes(), fitSize);
        if (ps !=null){
            cp.setPictureSize(ps.width, ps.height);

        }
        // The front camera is always set to flash off, and its flash button is hidden in
        // initCameraDetailView.
        if(isFrontCamera()) {
            cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }else{
            cp.setFlashMode(FLASH_TYPES[flashMode]);
        }
        mCamera.setParameters(cp);
        // Each zoom callback clears isZooming. If the reported value differs from currentZoom, for
        // example after the seek bar moved during a smooth zoom, a new smooth zoom toward
        // currentZoom starts; a RuntimeException from that call is ignored.
        mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
            @Override
            public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {

                isZooming = false;
                Log.e(TAG, "zoom done");
                if(currentZoom != zoomValue){

                    try{
                        mCamera.startSmoothZoom(currentZoom);
                    }catch (RuntimeException e){

                    }
                }

            }
        });

    }
    /**
     * Called on shutter release. It focuses, then takes the picture, with a one-second fallback in
     * case autofocus never reports back.
     */
    protected  void  takePic(){
        if (isTaking) {
            return;
        }
        isTaking = true;

        Log.e(TAG, "AUTO FOCUSD START");
        // Stopping the sensor freezes detectedOrientation, so processPicture rotates by the
        // orientation at the time of the tap.
        manager.unregisterListener(sensorListener);
        // Clears any focus run in progress before the new autofocus call.
        this.mCamera.cancelAutoFocus();

        final Camera.AutoFocusCallback afc = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {

                Log.e(TAG, "AUTO FOCUSD DONE");
                mCamera.takePicture(null, null, mPicture);

            }
        };
        // The camera callback and the fallback timer both go through this wrapper, so takePicture
        // is called only by whichever fires first.
        final OnceAutoFocusCallBack onceAutoFocusCallBack =  new OnceAutoFocusCallBack(afc);
        // Take the picture anyway if autofocus does not report back within a second
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onceAutoFocusCallBack.onAutoFocus(true, mCamera);
            }
        }, 1000);
        mCamera.autoFocus(onceAutoFocusCallBack);
    }
    /**
     * Creates a main-looper Handler on first call and returns that same one afterwards; it is
     * separate from uiHandler.
     */
    public Handler getMainHandler(){
        if (handler == null){
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    /**
     * Shows the message, sets CAPTURE_ERROR with "msg" and "code" extras, and calls finish().
     * Callers still have to return themselves.
     */
    private void finishWithCodeAndMsg(int code, String msg) {

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        Intent i = new Intent();
        i.putExtra("msg", msg);
        i.putExtra("code", code);
        this.setResult( CAPTURE_ERROR ,i);
        finish();
    }
    /**
     * Picks the flash icon matching flashMode in FLASH_TYPES order; any other value gets the auto
     * icon.
     */
    Bitmap currentFlashBitmap (){
        Bitmap bm ;
        ImageCollection ic = ImageCollection.collection();
        switch (flashMode){
            case 0:
                bm = ic.getLightAuto();
                break;
            case 1:
                bm = ic.getLightOpen();
                break;
            case 2:
                bm = ic.getLightClosed();
                break;
            default:
                bm = ic.getLightAuto();
                break;

        }

        return bm ;
    }
    /**
     * Cycles auto, on, off and back, for example 2 goes to (2 + 1) % 3 = 0, then updates the icon
     * and applies the mode to the open camera.
     */
    public void changeFlashMode(){
        flashMode  = (flashMode + 1)%FLASH_TYPES.length ;
        cameraLightSwitcher.setBM(currentFlashBitmap());
        Camera.Parameters cp =  mCamera.getParameters();
        cp.setFlashMode(FLASH_TYPES[flashMode]);
        mCamera.setParameters(cp);

    }
    /**
     * The four overlay views are created once and reused on later surfaces, so their layout params
     * keep the frameLayout size from their first creation. Capture, flash and zoom state is reset
     * on each call.
     */
    private void initAdditionalViews() {

        ImageCollection ic = ImageCollection.collection();

        if(this.cameraLightSwitcher ==null) {
            cameraLightSwitcher = new CameraSwitcher(this ,currentFlashBitmap());
            // Position and size come from fixed coordinates scaled by RectResizeHelper against the
            // frame's current width.
            cameraLightSwitcher.setLayoutParams(RectResizeHelper.calculateFrameByCurrentWidth(60, 45, 70, 89, frameLayout.getWidth()));
            cameraLightSwitcher.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                            changeFlashMode();
                            break;
                        default:
                            break;
                    }
                    return true ;
                }
            });
        }
        // Every new surface, on resume or on a camera switch, resets the flash to auto and the
        // zoom state to 0, and allows a new capture.
        flashMode = 0 ;
        baseValue = 0;
        isZooming = false;
        isTaking = false;
        currentZoom = 0;
        cameraLightSwitcher.setBM(currentFlashBitmap());
        if (!isFrontCamera()) {
            Camera.Parameters cp = mCamera.getParameters();
            cp.setFlashMode(FLASH_TYPES[flashMode]);
            mCamera.setParameters(cp);
        }

        // The shutter image is centred horizontally, and releasing it calls takePic.
        if(this.cameraTaken ==null) {
            cameraTaken = new ImageView(this);
            cameraTaken.setImageBitmap(ic.getCameraTaken());
            cameraTaken.setLayoutParams(RectResizeHelper.calculateHorizontalCenterByCurrent(60, 270, 270,
                    frameLayout.getWidth(),  frameLayout.getHeight()));
            cameraTaken.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                            takePic();

                        default:
                            break;

                    }
                    return true;
                }
            });
        }

        // A 0 to 100 seek bar drives zoom as maxZoom * progress / 100 in integer math. Example:
        // maxZoom 30 and progress 50 give step 15; progress 1 gives 0.
        if (seekBar == null){
            seekBar = new SeekBar(this);
            seekBar.setThumb(ic.getProgressThumb(frameLayout.getWidth(), frameLayout.getHeight()));
            seekBar.setMax(100);
            seekBar.setProgressDrawable(ic.getProgressBG(frameLayout.getWidth(), frameLayout.getHeight()));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(800.0f * RectResizeHelper.scaleWidth(frameLayout.getWidth())), FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins((int)(140.0f * RectResizeHelper.scaleWidth(frameLayout.getWidth())),(int)(1450.0f * RectResizeHelper.scaleHeight( frameLayout.getHeight())),0,0);
            seekBar.setLayoutParams(lp);
            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(mCamera!= null ){
                        isZooming = true;

                        int z = mCamera.getParameters().getMaxZoom()*progress/100;
                        Log.e(TAG, "zoom to: "+z);
                        currentZoom = z;
                        try{
                            Camera.Parameters cp = mCamera.getParameters();
                            // Uses smooth zoom when the camera supports it and otherwise sets the
                            // zoom step directly; a RuntimeException from either path is ignored.
                            if(cp.isSmoothZoomSupported()){
                                mCamera.startSmoothZoom(z);
                            }else {
                                cp.setZoom(currentZoom);
                                mCamera.setParameters(cp);
                            }
                        }catch (RuntimeException e){

                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }


            });
        }
        // Visibility is checked again on every surface because the zoom support can differ between
        // cameras.
        if(!mCamera.getParameters().isZoomSupported()){
            seekBar.setVisibility(View.GONE);
        }else{
            seekBar.setVisibility(View.VISIBLE);
        }

        // Pressing the switch icon calls changeCamera, which starts the release and reopen cycle.
        if(this.cameraSwitcher == null) {
            this.cameraSwitcher = new ImageView(this);
            this.cameraSwitcher.setImageBitmap(ic.getCameraSwitch());
            this.cameraSwitcher.setLayoutParams(RectResizeHelper.calculateFrameByCurrentWidth(920, 45, 100, 90, frameLayout.getWidth()));
            this.cameraSwitcher.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                            changeCamera();
                        default:
                            break;

                    }
                    return true;
                }
            });
        }


    }
    /**
     * getParent() is checked first because addView throws IllegalStateException for a view that
     * already has a parent. The re-add is posted, so it runs after the TextureView is attached and
     * the overlays are drawn above the preview.
     */
    private void addAdditionalViews(){
        if(this.cameraLightSwitcher.getParent()!=null) {
            frameLayout.removeView(this.cameraLightSwitcher);

        }
        if (this.cameraSwitcher.getParent()!=null) {
            frameLayout.removeView(this.cameraSwitcher);

        }
        if (this.cameraTaken.getParent()!=null) {
            frameLayout.removeView(this.cameraTaken);

        }
        if (this.seekBar.getParent()!=null) {
            frameLayout.removeView(this.seekBar);

        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                frameLayout.addView(cameraLightSwitcher);
                frameLayout.addView(cameraSwitcher);
                frameLayout.addView(cameraTaken);
                frameLayout.addView(seekBar);


            }
        });
    }
    /**
     * Detaches the overlays so addAdditionalViews can attach them again on the next surface.
     */
    private void removeAdditionalViews() {
        frameLayout.removeView(this.cameraLightSwitcher);
        frameLayout.removeView(this.cameraSwitcher);
        frameLayout.removeView(this.cameraTaken);
        frameLayout.removeView(this.seekBar);
    }
    /**
     * Hides the flash button on a front camera and the switch button when the device has only one
     * camera.
     */
    private void initCameraDetailView(){
        if(isFrontCamera()){
            cameraLightSwitcher.setVisibility(View.GONE);

        }else {
            cameraLightSwitcher.setVisibility(View.VISIBLE);
        }
        if (cameraCount > 1){
            cameraSwitcher.setVisibility(View.VISIBLE);

        }else {
            cameraSwitcher.setVisibility(View.GONE);
        }
    }
    /**
     * Switches camera by detaching the TextureView; the surface teardown in
     * onSurfaceTextureDestroyed releases the current camera and opens the next one.
     */
    public void changeCamera() {
        // Wraps round the list, for example index 1 of 2 cameras goes to 0.
        currentCameraIndex = (currentCameraIndex+1) % cameraCount;
        isChangeCamera = true;
        currentZoom = 0;
        // Setting progress to 0 fires onProgressChanged, which zooms the still-open old camera
        // back to 0.
        if (seekBar !=null){seekBar.setProgress(0);}
        // The flag must be set before this removal, because the removal is what triggers the
        // reopen.
        frameLayout.removeView(mTextureView);
        removeAdditionalViews();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_ACCEPTED from the preview ends capture, passing the preview's data on with
        // RESULT_OK. Any other result leaves this screen open.
        if(resultCode == ImagePreviewActivity.RESULT_ACCEPTED){
            this.setResult(RESULT_OK, data);

            finish();
        }

    }

    /**
     * One-shot wrapper around an autofocus callback: only the first onAutoFocus call is forwarded,
     * and later ones are ignored. takePic creates a new one for each capture.
     */
    class OnceAutoFocusCallBack implements Camera.AutoFocusCallback {

        boolean called = false ;
        Camera.AutoFocusCallback cb;
        OnceAutoFocusCallBack(Camera.AutoFocusCallback cb){
            this.cb = cb ;
        }
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (!called) {
                called = true;
                cb.onAutoFocus(success, camera);

            }
        }
    }
    /**
     * Decodes the JPEG, turns it upright for the frozen orientation and the camera facing, crops
     * it to 4:3, scales the short side to fitSize, and re-encodes it at quality 50. Both bitmaps
     * are recycled before returning.
     */
    private byte[] processPicture(byte[] data){
        Log.e(TAG, "pic taken");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Log.e(TAG, String.format("pic: %d x %d", bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        // Front and back cameras use opposite angles for orientations 0 and 2, and 180 against
        // -180 for orientation 3; orientation 1 is never rotated.
        if (isFrontCamera()){
            switch (detectedOrientation){
                case 0:
                    Log.e(TAG, "rotation 90");

                    matrix.postRotate(-90);
                    break;
                case 1:
                    Log.e(TAG, "rotation 90");
                    matrix.postRotate(0);
                    break;
                case 2:
                    Log.e(TAG, "rotation 180");
                    matrix.postRotate(90);
                    break;
                case 3:
                    Log.e(TAG, "rotation 270");
                    matrix.postRotate(180);
                    break;

            }
        }else {
            switch (detectedOrientation){
                case 0:
                    Log.e(TAG, "rotation 90");

                    matrix.postRotate(90);
                    break;
                case 1:
                    Log.e(TAG, "rotation 90");
                    matrix.postRotate(0);
                    break;
                case 2:
                    Log.e(TAG, "rotation 180");
                    matrix.postRotate(-90);
                    break;
                case 3:
                    Log.e(TAG, "rotation 270");
                    matrix.postRotate(-180);
                    break;

            }
        }



        int newx =0 ;
        int newy =0 ;
        int neww = bitmap.getWidth();
        int newh = bitmap.getHeight();
        float s ;
        int targetWidth, targetHeight;

        // Crop to 4:3 and scale the short side to fitSize
        if(bitmap.getWidth()> bitmap.getHeight()){
            // Landscape input. Example: 1920x1080 gives s = 720/1080 and targetWidth = 360 * 4 =
            // 1440, so newx = 240 and the 1440x1080 crop scales to 960x720. Integer division can
            // trim the ratio, as in 1000/3*4 = 1332.
            s = fitSize  * 1.0f/bitmap.getHeight();
            targetWidth = bitmap.getHeight()/3*4;
            if (bitmap.getWidth()> targetWidth) {
                newx = (bitmap.getWidth() - targetWidth) / 2;
                neww = targetWidth;
            }

            matrix.postScale(s, s);
        }else {
            s = fitSize * 1.0f/ bitmap.getWidth();
            // Portrait or square input. Example: 1080x1920 gives s = 720/1080, targetHeight = 1440
            // and newy = 240, so a 1080x1440 crop becomes 720x960.
            targetHeight = bitmap.getWidth()/3*4;
            if(bitmap.getHeight()>targetHeight){
                newy = (bitmap.getHeight()- targetHeight)/2;
                newh = targetHeight;
            }
            matrix.postScale(s, s);
        }

        // createBitmap applies the rotation and then the scale from the matrix to the cropped
        // region in one pass, without filtering.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,newx, newy, neww, newh, matrix, false);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // When createBitmap gives null, nothing is written and an empty byte array is returned.
        if (rotatedBitmap != null) {
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
            rotatedBitmap.recycle();
        }
        bitmap.recycle();
        return os.toByteArray();
    }
    /**
     * Called by the accelerometer listener each time detectedOrientation changes; the body here
     * does nothing.
     */
    protected void onDetectedRotationChange(){


    }
}
