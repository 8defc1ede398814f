/*
 * Acts as the launcher activity of the hybrid app. onCreate sets up the global helpers, cookies, a
 * loading fragment, a backend event looper and the application stack, then hands loading to the
 * async processor. The launch extras decide the starting state: a notification payload fills
 * currentStanza and fromNotification, while an OpenURL extra or a browsable intent goes to
 * OpenURLManager. Each resume starts and binds BackendService and each stop unbinds it, so
 * backendService is set only while a connection is alive. Stage activities report back through
 * result codes that reload, reset or exit the app, or that queue a JSON action to run once the
 * activity is resumed.
 */
package com.tortarix.mobile;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cengalabs.flatui.FlatUI;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.audiorecord.AudioRecordManager;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.backend.BackendServiceInterface;
import com.tortarix.mobile.backend.ServerMonitor;
import com.tortarix.mobile.event.ContentInitializer;
import com.tortarix.mobile.event.EventBus;
import com.tortarix.mobile.event.EventCoreLooper;
import com.tortarix.mobile.gps.JLocationHelper;
import com.tortarix.mobile.notification.Receiver;
import com.tortarix.mobile.notification.Stanza;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.open_url.OpenURLManager;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.pay.ali.Result;
import com.tortarix.mobile.update.UpdateConfirmReceiver;
import com.tortarix.mobile.util.ConfirmNotificationManager;
import com.tortarix.mobile.util.DeviceReporter;
import com.tortarix.mobile.util.ImageCollection;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.util.WebViewUtil;
import com.tortarix.mobile.view.IStage;
import com.tortarix.mobile.view.ProgressDialogSupport;
import com.tortarix.mobile.view.ProgressHUD;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.mobile.view.StagePool;
import com.tortarix.mobile.view.loading.AdvLoadingFragment;
import com.tortarix.mobile.view.loading.ImageLoadingFragment;
import com.tortarix.mobile.widget.JApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Application extends FragmentActivity implements ProgressDialogSupport{

    /**
     * Set to the newest instance in onCreate; OneActionProcessor and other code reach the activity
     * through it.
     */
    public static Application app;

    
    ProgressHUD progressDialog;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    /**
     * Single-threaded, so its tasks run one after another; it is created in onCreate and shut down
     * in onDestroy.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private ServerMonitor serverMonitor;


    String tortarixPackageName;

    BackendServiceInterface backendService;
    EventBus eventBus;
    EventCoreLooper backendEventLooper;
    ServiceConnection serviceConnection;
    Processor asyncProcessor;

    CookieManager cookieManager;
    ApplicationStack applicationStack;

    Stanza currentStanza;
    /**
     * -1 means the activity was not opened from a notification; otherwise it holds the notify_id
     * extra. It is reset to -1 on every pause, so it only describes the current foreground visit.
     */
    Integer fromNotification;
    PackageHelper    packageHelper;
    String notificationMemo;

    FrameLayout view;
    CordovaWebView webView;
    Receiver receiver;
    IntentFilter intentFilter;
    String wxAppID;
    IWXAPI iwxapi;


    /**
     * True only between onResume and onPause; OneActionProcessor waits on it before running an
     * action.
     */
    boolean running = false;


    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. handleMessage expects msg.obj to be a String and wraps it in a
     * Result.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            new Result((String) msg.obj);
            switch (msg.what) {
            }
        };
    };

    public Handler getHandler() {
        return mHandler;
    }

    public String getTortarixPackageName() {
        return tortarixPackageName;
    }

    public PackageHelper getPackageHelper() {
        return packageHelper;
    }

    public Stanza getCurrentStanza() {
        return currentStanza;
    }

    public void setCurrentStanza(Stanza currentStanza) {
        this.currentStanza = currentStanza;
    }

    public Integer getFromNotification() {
        return fromNotification;
    }

    public void setFromNotification(Integer fromNotification) {
        this.fromNotification = fromNotification;
    }

    public BackendServiceInterface getBackendService() {
        return backendService;
    }

    public void setBackendService(BackendServiceInterface backendService) {
        this.backendService = backendService;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public EventCoreLooper getBackendEventLooper() {
        return backendEventLooper;
    }

    public void setBackendEventLooper(EventCoreLooper backendEventLooper) {
        this.backendEventLooper = backendEventLooper;
    }

    public Processor getAsyncProcessor() {
        return asyncProcessor;
    }

    public void setAsyncProcessor(Processor asyncProcessor) {
        this.asyncProcessor = asyncProcessor;
    }

    public IWXAPI getIwxapi() {
        return iwxapi;

    }

    public String getWxAppID() {
        return wxAppID;
    }

    public void setWxAppID(String wxAppID) {
        this.wxAppID = wxAppID;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        MobclickAgent.updateOnlineConfig(this);

        // Remote WebView debugging is turned on only for debuggable builds on API 19 and above,
        // where the call exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        Log.e("StageApplication", "OnCreate");
        // Stays -1 unless a notification payload below parses fully.
        fromNotification = -1;
        app = this;
        InfoLoader.infoLoader().setToApp();
        JLocationHelper.initLocationHelper(this);

        // The WeChat API is created and registered only when an app id is already present;
        // otherwise getIwxapi returns null.
        if(wxAppID!=null){
            iwxapi = WXAPIFactory.createWXAPI(this, wxAppID,true);
            iwxapi.registerApp(wxAppID);
        } else {
            iwxapi = null;
        }

        //配置CookieManager
        CookieSyncManager.createInstance(this);
        // CookieSyncManager.getInstance only works after createInstance, so this order must stay;
        // cookies are then accepted for all web views of the app.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();
        Config.init(this);
        // Must come before setContentView below, because Android rejects window features requested
        // after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        packageHelper = new PackageHelper(this);

        ImageCollection.initImageCollection(this, packageHelper);

        this.setContentView(packageHelper.layout("main_loading"));
        // The loading screen is the advertisement fragment when the app info has an adv_loading
        // key, otherwise the image fragment; either one goes into the main container and onto the
        // back stack.
        if (InfoLoader.infoLoader().getInfo().has("adv_loading")) {
            this.getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null).add(packageHelper.id("main"), new AdvLoadingFragment()).commit();
        } else {
            this.getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null).add(packageHelper.id("main"), new ImageLoadingFragment()).commit();

        }

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        applicationStack = new ApplicationStack(this);

        TortarixConfig.init(this);
        // A named looper for backend events, started right away with a ContentInitializer for this
        // activity.
        backendEventLooper = new EventCoreLooper("com.tortarix.event.backend", new ContentInitializer(this));
        backendEventLooper.start();

        progressDialog = null;

        asyncProcessor = Processor.getProcessor();

        // Only created here; the actual bind happens in onResume and in rebindService.
        serviceConnection = new BackendServiceConnection(this);


        currentStanza = null;

        tortarixPackageName = this.getApplicationContext().getPackageName();

        Log.d("TortarixApplication", "OnCreate");
        // A notification launch carries notification_data as JSON text for a Stanza, plus
        // notify_id and message_memo. If parsing fails, currentStanza keeps the Stanza created
        // below and fromNotification stays -1.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Log.d("TortarixApplication", "from notification");
            String rawData = getIntent().getStringExtra("notification_data");
            Log.d("TortarixApplication", rawData);

            JSONTokener jsonParser = new JSONTokener(rawData);
            try {
                Integer notificationID = getIntent().getIntExtra("notify_id", -1);
                notificationMemo = getIntent().getStringExtra("message_memo");

                currentStanza = new Stanza();
                JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
                currentStanza.decodeFromJSONObject(jsonObj);
                Log.d("TortarixApplication", String.format("NotificationID: %d", notificationID));
                fromNotification = notificationID;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getIntent().getStringExtra("OpenURL") != null) {
            setNewOpenURL(getIntent().getStringExtra("OpenURL"));
        }


        JApplication.globalApplication().reportFrom("1");
        AudioRecordManager.manager().initImageCollection(this);

        serverMonitor = new ServerMonitor(this);
        readFromTag(getIntent());

        //make flatui ready.
        FlatUI.initDefaultValues(this);
        DeviceReporter.initDeviceReporter();

        // StagePool is first touched only once the offline app manager reports that it has
        // initialised.
        OfflineAppManager.manager().callAfterInitialize(new Runnable() {
            @Override
            public void run() {
               StagePool.stagePool();
            }
        });

        // Loading is handed to the async processor instead of running inline in onCreate.
        Processor.getProcessor().execute(new Runnable() {
            @Override
            public void run() {
                startLoadingApplication();
            }
        });
        // Offline app loading starts only when the offline manager is enabled.
        if (OfflineAppManager.manager().isEnable()){
            OfflineAppManager.manager().startLoadOfflineApp();
        }

    }

    /**
     * Opens StageActivity for the given stage index with request code 1; what the stage returns is
     * handled by its result code in onActivityResult.
     */
    public void startStageAtIndex(int index) {
        Intent intent = new Intent(this, StageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("stage_index", index);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }



    /**
     * Called from the processor task in onCreate; the work itself is delegated to the application
     * stack.
     */
    protected void startLoadingApplication() {
        applicationStack.startLoadingApplication();
    }

    @Override
    protected void onPause() {
        Log.e("StageApplication", "OnPause");
        // Cleared first, so an action posted while paused waits instead of running.
        running = false;
        super.onPause();
        MobclickAgent.onPause(this);
        dismissProgressDialog();
        if(alertDialog!=null && alertDialog.isShowing()){
            alertDialog.hide();
        }
        fromNotification = -1;
    }

    @Override
    protected void onStop(){
        Log.e("StageApplication", "OnStop");

        dismissProgressDialog();

        // Unbinding when no bind succeeded throws; the exception is printed and ignored so that
        // onStop still reaches super.
        try {
            unbindService(serviceConnection);
        } catch (Exception e){
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Log.e("StageApplication", "OnResume");
        dismissProgressDialog();
        UpdateConfirmReceiver.checkVersion(this);

        // startService keeps BackendService alive after onStop unbinds, and bindService delivers
        // the binder to serviceConnection; failures are printed and the resume carries on.
        try {
            Intent intent = new Intent(this, BackendService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e){
            e.printStackTrace();
        }

        ConfirmNotificationManager.manager().onActivityResume(this);
        // Set last, so actions queued by OneActionProcessor run only after the resume work above
        // is done.
        running = true;

    }

    /**
     * The same start-and-bind sequence as onResume, for callers outside the lifecycle.
     */
    public void rebindService() {
        try {
            Intent intent = new Intent(this, BackendService.class);
            startService(intent);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(){
        Log.e("StageApplication", "OnStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on the executor takes no new tasks.
        scheduledExecutorService.shutdown();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("TortarixApplication", "OnNewIntent");
        super.onNewIntent(intent);

        // Only browser-launched intents reset the app: every open stage is finished, the link URI
        // becomes the new open URL, the user is logged out and loading starts again. Other new
        // intents get nothing beyond super.
        if (intent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
            Log.e("TortarixApplication", "OnNewIntentFromBrowser");

            List<IStage> stages = ApplicationStack.stack().getAppStages();
            if(stages.size()>0){
                Log.e("TortarixApplication", "Size > 0");
                for(IStage stage : stages){
                    stage.realFinish();
                }
            }

            Uri uri = intent.getData();
            if (uri != null) {
                setNewOpenURL(uri.toString());
            }
            ApplicationStack.stack().getManager().appLogout();
            ApplicationStack.stack().startLoadingApplicationAgain();
        }
    }


    /**
     * Dispatches a bubbling, cancelable DOM event on document in the web view, with the memo as
     * evt.detail. For the name paid and the memo {"id":3}, the script calls initEvent("paid",
     * true, true) and sets detail to the object {"id":3}.
     */
    public void popEvent(String eventName, String eventMemo) {
        StringBuffer sb = new StringBuffer();
        sb.append("var evt = document.createEvent( 'Event' );");
        sb.append(String.format("evt.initEvent( %s, true, true );", JSONObject.quote(eventName)));
        sb.append(String.format("evt.detail = %s;", toJsonLiteral(eventMemo)));
        sb.append("document.dispatchEvent(evt);");
        Log.d("TortarixApplication", "Pop event to web");
        WebViewUtil.runJavascript(webView, sb.toString());

    }

    /**
     * Turns the memo into valid JavaScript text. null gives null; JSON objects, arrays, numbers
     * and booleans are written back as parsed; plain strings, and text that fails to parse, are
     * quoted. For example 42 stays 42, hello becomes "hello", and a broken {"a" is quoted as a
     * whole.
     */
    private static String toJsonLiteral(String memo) {
        if (memo == null) {
            return "null";
        }
        try {
            Object value = new JSONTokener(memo).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            return JSONObject.quote(memo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A simple reset needs no work here beyond logging.
        if (resultCode == Stage.RESULT_WITH_SIMPLE_RESET) {
            Log.e("Stage", "Application RESULT_WITH_SIMPLE_RESET");
        } else if (resultCode == Stage.RESULT_WITH_REBOOT) {
            applicationStack.restartLoadingApplication();
        } else if (resultCode == Stage.RESULT_WITH_RESET) {
            applicationStack.startLoadingApplicationAgain();
        } else if (resultCode == Stage.RESULT_WITH_EXIT) {
            // Exit logs the user out before finishing the activity.
            ApplicationStack.stack().getManager().appLogout();

            finish();
        } else if (resultCode == Stage.RESULT_WITH_ACTION ) {
            String text = intent.getStringExtra("j_result_action");
            JSONTokener tokener = new JSONTokener(text);
            try {
                JSONObject action = (JSONObject) tokener.nextValue();
                getHandler().post(new OneActionProcessor(action));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private void setNewOpenURL(String strUri) {
        String replaceStr = packageHelper.getPackageName() + "://";
        OpenURLManager.manager().setNewOpenURL(strUri.replaceAll(replaceStr, ""));
    }

    @Override
    public ProgressHUD getCurrentProgressDialog() {
        return progressDialog;
    }

    @Override
    public void dismissProgressDialog() {
        // Does nothing when no dialog exists or it is already hidden, so every lifecycle method
        // can call it.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    // True when there is no NDEF message, or when the first record of it holds JSON.
    private boolean readFromTag(Intent in) {
        boolean result = true;
        // Only the first record of the first NDEF message is read; its payload is decoded as UTF-8
        // and parsed only to check that it is JSON.
        Parcelable[] rawArray = in.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawArray != null) {
            NdefMessage ndefMessage = (NdefMessage) rawArray[0];
            NdefRecord ndefRecord = ndefMessage.getRecords()[0];
            if (ndefRecord != null) {
                String readResult = null;
                try {
                    readResult = new String(ndefRecord.getPayload(), "UTF-8");
                    new JSONObject(readResult);
                    return result;
                } catch (JSONException e) { e.printStackTrace();
                } catch (UnsupportedEncodingException e) { e.printStackTrace();}
            }
            // Reached when the record is null or its payload is not JSON.
            result =  false;
        }
        return result;
	}

    /**
     * Creates the builder once and returns the same one each time, so settings made by one caller
     * are still there for the next.
     */
    public AlertDialog.Builder getConfirmMessageAlertDialog() {
        if(alertDialogBuilder ==null){
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        return alertDialogBuilder;
    }

    /**
     * Hides and forgets any dialog that is showing; it never shows one.
     */
    public void showConfirmDialog(){
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.hide();
            alertDialog = null;
        }
    }

    /**
     * Scans every installed package and compares names ignoring case, so a.B matches a.b. A
     * NullPointerException during the scan is printed and reported as not installed.
     */
    public boolean isApplicationInstalled(String packageName) {
        try {
            // Get packages info
            List<PackageInfo> pinfo = getPackageManager().getInstalledPackages(0);
            // Check info
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
                    return true;
                }
            }

            return false;

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return false;
    }

    /**
     * Asks only for the single top task and returns true when its top activity belongs to the
     * package name from packageHelper. A NullPointerException along the way counts as not running.
     */
    public boolean isApplicationRunning(){
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);

            if (list != null) {
                ActivityManager.RunningTaskInfo info = list.get(0);
                ComponentName topActivity = info.topActivity;
                if (topActivity != null) {
                    String currentPackageName =  topActivity.getPackageName();

                    if (currentPackageName != null) {
                        String thisPackageName = packageHelper.getPackageName();
                        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(thisPackageName)) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        } catch(NullPointerException npe) {
            npe.printStackTrace();
        }

        // The top task could not be identified as this application.
        return false;
    }

    /**
     * Captures the whole decor view and then crops off the status bar. With a visible frame whose
     * top is 50, width 1080 and height 1800, the result is the 1080 by 1800 region starting at y
     * 50.
     */
    public Bitmap getCurrentDrawCache(){
        View view = this.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap totalBitmap = view.getDrawingCache();

        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        Log.i("TAG",statusBarHeight+"");
        Bitmap croppedBitmap = Bitmap.createBitmap(totalBitmap, 0, statusBarHeight, frame.width(), frame.height());

        view.destroyDrawingCache();
        return croppedBitmap;
    }

    /**
     * Carries one JSON action from a stage result to PageSupport and runs it on the handler's
     * thread only while Application.app is running. Reflection and JSON failures are printed, and
     * the action is then dropped without another try.
     */
    class OneActionProcessor implements Runnable {

        JSONObject jsonObject;
        private long startAt;

        OneActionProcessor(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
            startAt = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                // Retries every second until the activity is running again.
                if (Application.app.running) {
                    PageSupport pageSupport = new PageSupport();
                    pageSupport.processAction(jsonObject);
                } else {
                    Application.app.getHandler().postDelayed(this, 1000);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes the backend binder to the activity when the service connects and clears it on
     * disconnect, so getBackendService returns null before the first connection and after the
     * service goes away.
     */
    class BackendServiceConnection implements ServiceConnection {

        Application app;

        public BackendServiceConnection(Application app) {
            this.app = app;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            app.setBackendService(BackendService.BackendServiceBinder.asInterface(iBinder));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            app.setBackendService(null);
        }
    }
}
