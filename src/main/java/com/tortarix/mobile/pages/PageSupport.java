/*
 * Dispatches JSON actions of the form {action, args} to public process methods of a fresh
 * PageSupport, found by reflection. generateMethodName turns the action name into a method name.
 * Most handlers wrap args in an ActionProcessor subclass and choose where it runs: the
 * application's async processor through runProcessor, or the application's Handler through
 * runProcessorOnMain. processLoadEXIF instead runs synchronously on the caller's thread, and the
 * login and page-back handlers post plain Runnables to the Handler. processActionWithContext may
 * first push a named session, which the handler then sees as the current one.
 */
package com.tortarix.mobile.pages;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.buz.session.SessionApp;
import com.tortarix.mobile.pages.processor.BatchPreloadProcessor;
import com.tortarix.mobile.pages.processor.BundleProcessor;
import com.tortarix.mobile.pages.processor.CacheJSProcessor;
import com.tortarix.mobile.pages.processor.DispatchEventProcessor;
import com.tortarix.mobile.pages.processor.InstallAppProcessor;
import com.tortarix.mobile.pages.processor.LoadEXIFProcessor;
import com.tortarix.mobile.pages.processor.LoadInfoProcessor;
import com.tortarix.mobile.pages.processor.LocalMessageReadedProcessor;
import com.tortarix.mobile.pages.processor.NetGetProcessor;
import com.tortarix.mobile.pages.processor.NetPostProcessor;
import com.tortarix.mobile.pages.processor.PreloadJSProcessor;
import com.tortarix.mobile.pages.processor.RecordInfoProcessor;
import com.tortarix.mobile.pages.processor.RecordTokenProcessor;
import com.tortarix.mobile.pages.processor.ReportUserNameProcessor;
import com.tortarix.mobile.pages.processor.ResetStackProcessor;
import com.tortarix.mobile.pages.processor.SequenceProcessor;
import com.tortarix.mobile.pages.processor.SetInfoProcessor;
import com.tortarix.mobile.pages.processor.SettingProcessor;
import com.tortarix.mobile.pages.processor.ShowMessageProcessor;
import com.tortarix.mobile.pages.processor.WeChatProcessor;
import com.tortarix.mobile.pages.processor.WebProcessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PageSupport {

    /**
     * Set by each dispatch just before the reflective lookup that uses it.
     */
    Class<?> pageSupportClz;

    /**
     * Listed aliases match ignoring case, so "WEB" and "web" both give processWeb, and
     * "NetPostAction" shares processNetPost with "net_post". Any other name is appended verbatim:
     * "Bundle" gives processBundle, but "bundle" gives processbundle, which the case-sensitive
     * getMethod does not find.
     */
    protected String generateMethodName(String action) {
        return action.equalsIgnoreCase("web") ? "processWeb" :
                action.equalsIgnoreCase("net_get") ? "processNetGet" :
                        action.equalsIgnoreCase("net_post") ? "processNetPost" :
                                action.equalsIgnoreCase("login") ? "processLogin" :
                                        action.equalsIgnoreCase("cache_js") ? "processCacheJs" :
                                                action.equalsIgnoreCase("load_info") ? "processLoadInfo" :
                                                        action.equalsIgnoreCase("NetPostAction") ? "processNetPost" :
                                                                action.equalsIgnoreCase("page_back") ? "processPageBack" :
                                                                        action.equalsIgnoreCase("preload_js") ? "processPreloadJs" :
                                                                                String.format("process%s", action);

    }

    /**
     * 栈重置
     * <p/>
     * Title: processResetStack
     */
    public void processResetStack(JSONObject argsValue) {
        // Posted to the Handler rather than the async executor, as are the bundle, record-token
        // and show-message processors.
        this.runProcessorOnMain(new ResetStackProcessor(argsValue));
    }

    /**
     * 登录
     * <p/>
     * Title: processLogin
     */
    public void processLogin(final JSONObject args) {
        // SessionApp is created and started inside the posted Runnable, not on the calling thread.
        Application.app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                new SessionApp(args).startNativeApp();
            }
        });
    }

    /**
     * 页面返回
     * <p/>
     * Title: processPageBack
     */
    public void processPageBack(JSONObject args) {
        // pageBack runs from the Handler, so it finishes stages or shows its toast on that
        // Handler's thread.
        Application.app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ApplicationStack.stack().pageBack();
            }
        });
    }

    /**
     * 安装App
     * <p/>
     * Title: processInstallApp
     */
    public void processInstallApp(JSONObject argsValue) {
        this.runProcessor(new InstallAppProcessor(argsValue));
    }

    /**
     * 微信
     * <p/>
     * Title: processWeChat
     */
    public void processWeChat(JSONObject argsValue) {
        this.runProcessor(new WeChatProcessor(argsValue));
    }

    /**
     * 统一处理Action
     * <p/>
     * Title: processAction
     */
    public void processAction(JSONObject argsValue) throws IllegalAccessException, InstantiationException,
            JSONException, NoSuchMethodException, InvocationTargetException {
        // getString and getJSONObject throw JSONException when action or args is missing or args
        // is not an object.
        String action = argsValue.getString("action");
        JSONObject jsonObject = argsValue.getJSONObject("args");

        try {
            this.pageSupportClz = Class.forName("com.tortarix.mobile.pages.PageSupport");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Each dispatch calls its handler on a new PageSupport, so the handler does not run on
        // this instance.
        Object pageSupport = pageSupportClz.newInstance();
        Class<?>[] argsType = new Class[]{JSONObject.class};
        Object[] args = new Object[]{jsonObject};

        // getMethod finds only public methods taking exactly one JSONObject; otherwise
        // NoSuchMethodException reaches the caller. Exceptions thrown by the handler arrive
        // wrapped in InvocationTargetException.
        Method actionMethod = this.pageSupportClz.getMethod(this.generateMethodName(action), argsType);
        actionMethod.invoke(pageSupport, args);
    }

    public JSONObject processResultAction(JSONObject argsValue) throws IllegalAccessException, InstantiationException,
            JSONException, NoSuchMethodException, InvocationTargetException {
        String action = argsValue.getString("action");
        JSONObject jsonObject = argsValue.getJSONObject("args");

        try {
            this.pageSupportClz = Class.forName("com.tortarix.mobile.pages.PageSupport");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Object pageSupport = pageSupportClz.newInstance();
        Class<?>[] argsType = new Class[]{JSONObject.class};
        Object[] args = new Object[]{jsonObject};

        Method actionMethod = this.pageSupportClz.getMethod(this.generateMethodName(action), argsType);
        // For handlers declared void, invoke returns null, so only a handler that returns a
        // JSONObject, such as processLoadEXIF, yields a value here.
        return (JSONObject) actionMethod.invoke(pageSupport, args);
    }


    public void processActionWithContext(JSONObject argsValue, JSONObject context) throws JSONException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        String sessionName = null;
        // context must be non-null. When new_session is set, the named session is pushed, and host
        // applied to it, before the action runs; otherwise the session stack is left as it is.
        if (context.has("new_session")) {
            sessionName = context.getString("new_session");
        }
        if (sessionName != null) {
            AppSession ns = ApplicationStack.stack().pushAppSessionByName(sessionName);
            if (context.has("host")) {
                ns.setHost(context.getString("host"));
            }
        }
        this.processAction(argsValue);
    }

    /**
     * 加载Bundle
     * <p/>
     * Title: processBundle
     */
    public void processBundle(JSONObject args) {
        this.runProcessorOnMain(new BundleProcessor(args));
    }

    /**
     * 记录Info
     * <p/>
     * Title: processRecordInfo
     */
    public void processRecordInfo(JSONObject args) {
        this.runProcessor(new RecordInfoProcessor(args));
    }

    /**
     * 显示Setting
     * <p/>
     * Title: processShowSetting
     */
    public void processShowSetting(JSONObject args) {
        this.runProcessor(new SettingProcessor(args));
    }

    /**
     * 设置Info
     * <p/>
     * Title: processSetInfo
     */
    public void processSetInfo(JSONObject args) {
        this.runProcessor(new SetInfoProcessor(args));
    }


    public void processWeb(JSONObject args) {
        this.runProcessor(new WebProcessor(args));
    }

    /**
     * 加载EXIF信息
     * <p/>
     * Title: processLoadEXIF
     */
    public JSONObject processLoadEXIF(JSONObject args) {
        // Runs on the calling thread and returns the processor's result, which stays an empty
        // object if processing throws.
        return (new LoadEXIFProcessor(args)).result();
    }

    /**
     * 记录Token
     * <p/>
     * Title: processRecordToken
     */
    public void processRecordToken(JSONObject args) {
        this.runProcessorOnMain(new RecordTokenProcessor(args));
    }

    /**
     * 分发事件
     * <p/>
     * Title: processDispatchEvent
     */
    public void processDispatchEvent(JSONObject args) {
        this.runProcessor(new DispatchEventProcessor(args));
    }

    /**
     * 上报用户名
     * <p/>
     * Title: processReportUserName
     */
    public void processReportUserName(JSONObject args) {
        this.runProcessor(new ReportUserNameProcessor(args));
    }

    /**
     * 设置本地消息已读
     * <p/>
     * Title: processLocalMessageReaded
     */
    public void processLocalMessageReaded(JSONObject args) {
        this.runProcessor(new LocalMessageReadedProcessor(args));
    }

    /**
     * NetPost
     * <p/>
     * Title: processNetPost
     */
    public void processNetPost(JSONObject args) {
        this.runProcessor(new NetPostProcessor(args));
    }

    /**
     * NetGet
     * <p/>
     * Title: processNetGet
     */
    public void processNetGet(JSONObject args) {
        this.runProcessor(new NetGetProcessor(args));
    }

    /**
     * 预加载Javascript
     * <p/>
     * Title: processPreloadJs
     */
    public void processPreloadJs(JSONObject args) {
        this.runProcessor(new PreloadJSProcessor(args));
    }

    /**
     * 展示消息
     * <p/>
     * Title: processShowMessage
     */
    public void processShowMessage(JSONObject args) {
        this.runProcessorOnMain(new ShowMessageProcessor(args));
    }

    /**
     * 批量预加载
     * <p/>
     * Title: processBatchPreload
     */
    public void processBatchPreload(JSONObject args) {
        this.runProcessor(new BatchPreloadProcessor(args));
    }

    /**
     * Sequence Action
     * <p/>
     * Title: processSequence
     */
    public void processSequence(JSONObject args) {
        this.runProcessor(new SequenceProcessor(args));
    }

    /**
     * 缓存Js
     * <p/>
     * Title: processCacheJs
     */
    public void processCacheJs(JSONObject args) {
        this.runProcessor(new CacheJSProcessor(args));
    }

    /**
     * Load info
     * <p/>
     * Title: processLoadInfo
     */
    public void processLoadInfo(JSONObject args) {
        this.runProcessor(new LoadInfoProcessor(args));
    }

    /**
     * Hands the processor to the application's async processor; the processor's run handles any
     * retries.
     */
    public void runProcessor(ActionProcessor processor) {
        Application.app.getAsyncProcessor().execute(processor);
    }

    /**
     * Used by ActionProcessor.reRun to schedule the next attempt after delay milliseconds.
     */
    public void runProcessor(ActionProcessor processor, long delay) {
        Application.app.getAsyncProcessor().execute(processor, delay);
    }

    /**
     * Posts onto the application's Handler, so run executes on that Handler's thread.
     */
    public void runProcessorOnMain(ActionProcessor processor) {
        Application.app.getHandler().post(processor);
    }

    public void runProcessorOnMain(ActionProcessor processor, long delay) {
        Application.app.getHandler().postDelayed(processor, delay);
    }
}
