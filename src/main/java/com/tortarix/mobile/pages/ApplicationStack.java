/*
 * Central registry of the running app's stage stack and session stack, each an ArrayList whose
 * last element is the top. The constructor publishes the instance through the static _stack field,
 * so stack() returns null until one is built. Stages are pushed as they load, removed by
 * removeStageFromStack and discarded by the reset methods. Sessions are pushed by name and trimmed
 * by fitSessionTo. Loading and reloading run the action and context from the tortarix.json asset
 * through PageSupport, and pageBack decides between finishing the top stage and exiting the app.
 */
package com.tortarix.mobile.pages;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.util.ExitManager;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.IStage;
import com.tortarix.mobile.view.ProgressDialogSupport;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.view.WebViewManager;
import com.tortarix.mobile.widget.JApplication;
import com.tortarix.mobile.widget.Manager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApplicationStack {
    public static ApplicationStack _stack;

    public static ApplicationStack stack() {
        return ApplicationStack._stack;
    }


    /**
     * Progress dialogs belong to the top stage's activity; with no stages, the Application itself
     * supplies them.
     */
    public ProgressDialogSupport getCurrentProgressDialogSupport() {
        if (this.appStages.size() > 0) {
            return this.appStages.get(this.appStages.size() - 1).getStageActivity();
        }
        return Application.app;
    }

    Application app;
    ArrayList<AppSession> appSessionStack;
    ArrayList<IStage> appStages;

    JSONObject initializingAction;
    JSONObject initializingContext;

    Manager manager;
    WebViewManager webViewManager;

    public ApplicationStack(Application app) {
        this.app = app;
        this.appSessionStack = new ArrayList<>();
        this.appStages = new ArrayList<>();
        this.initializingAction = null;
        this.initializingContext = null;
        this.manager = new Manager();
        this.webViewManager = new WebViewManager();
        ApplicationStack._stack = this;
    }

    public Manager getManager() {
        return this.manager;
    }

    public ArrayList<IStage> getAppStages() {
        return this.appStages;
    }

    public IStage topStage() {
        return (this.appStages.size() == 0) ? null :
                this.appStages.get(this.appStages.size() - 1);
    }

    /**
     * Does nothing on an empty stack; otherwise only the top stage handles the reboot.
     */
    public void processResetStack() {
        if (this.appStages.size() < 1) {
            return;
        }
        this.topStage().processReboot();
    }


    /**
     * Drops both stacks without clearing sessions or logging out, unlike resetStack.
     */
    public void cleanStack() {
        this.appSessionStack = new ArrayList<>();
        this.appStages = new ArrayList<>();
    }

    /**
     * Clears each session before discarding it, then logs out through the Manager.
     */
    public void resetStack() {
        for (AppSession s : this.appSessionStack) {
            s.clear();
        }
        this.appSessionStack = new ArrayList<>();
        this.appStages = new ArrayList<>();
        this.getManager().appLogout();
    }

    public AppSession pushAppSessionByName(String name) {
        AppSession ns = AppSession.loadByName(name);
        this.appSessionStack.add(ns);
        return ns;
    }

    /**
     * The new stage's index is its position after the push. For example, with two stages present
     * it gets index 2, and the previous top at index 1 starts it. The first stage is instead
     * started by the Application with a fade transition.
     */
    public void onStageLoaded(IStage s) {
        IStage parent = null;
        if (this.appStages.size() > 0) {
            parent = this.topStage();
        }
        this.appStages.add(s);
        int index = this.appStages.size() - 1;
        if (parent != null) {
            parent.startStageAtIndex(index);
        } else {
            Application.app.startStageAtIndex(index);
            PackageHelper packageHelper = new PackageHelper(JApplication.globalContext());
            Application.app.overridePendingTransition(packageHelper.anim("fadeout"),
                    packageHelper.anim("fadein"));
        }
    }

    public void pushStage(IStage s) {
        this.appStages.add(s);
    }

    /**
     * Launching from the top stage's activity makes the result return to that activity; with no
     * stages, the Application launches it.
     */
    public void startActivityForResult(Intent i, int requestCode) {
        IStage parent = null;
        if (this.appStages.size() > 0) {
            parent = this.topStage();
        }
        if (parent != null) {
            parent.getActivity().startActivityForResult(i, requestCode);
        } else {
            Application.app.startActivityForResult(i, requestCode);
        }
    }


    /**
     * Throws IndexOutOfBoundsException when no session has been pushed.
     */
    public AppSession currentAppSession() {
        return this.appSessionStack.get(this.appSessionStack.size() - 1);
    }

    /**
     * Pops sessions until the top one is named name, but keeps the bottom one. For example, with
     * [A, B, C], fitting to A removes C then B, and fitting to an unknown X leaves [A].
     */
    public void fitSessionTo(String name) {
        AppSession s = this.currentAppSession();
        while (!s.getName().equals(name) &&
                this.appSessionStack.size() > 1) {
            s = this.appSessionStack.remove(this.appSessionStack.size() - 1);
            Log.e("Stage", String.format("Remove session: %s", s.getName()));
            s = this.currentAppSession();
        }
    }

    /**
     * Replays the initial action from tortarix.json after clearing every session and logging out.
     * initializingAction must already have been loaded by startLoadingApplication.
     */
    public void restartLoadingApplication() {
        this.resetStack();
        PageSupport pageSupport = new PageSupport();
        try {
            pageSupport.processActionWithContext(this.initializingAction, this.initializingContext);
        } catch (JSONException | InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like restartLoadingApplication, but skips clearing sessions and the logout; it reuses the
     * cached initializing action and context.
     */
    public void startLoadingApplicationAgain()
    {
        this.appSessionStack = new ArrayList<>();
        this.appStages = new ArrayList<>();
        PageSupport pageSupport = new PageSupport();
        try {
            pageSupport.processActionWithContext(this.initializingAction, this.initializingContext);
        } catch (JSONException | InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void startLoadingApplication() {

        // tortarix.json is read only once. Later calls reuse the cached action and context. If
        // reading or parsing fails, both fields may stay null.
        if (this.initializingAction == null) {
            try (InputStream in = Application.app.getAssets().open("tortarix.json")) {
                String tortarixJSON = IOUtils.toString(in);
                JSONTokener jsonParser = new JSONTokener(tortarixJSON);
                JSONObject tortarix = (JSONObject) jsonParser.nextValue();
                this.initializingAction = tortarix.getJSONObject("action");
                this.initializingContext = tortarix.optJSONObject("context");
                if (this.initializingContext == null) {
                    this.initializingContext = new JSONObject();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PageSupport pageSupport = new PageSupport();
        try {
            pageSupport.processActionWithContext(this.initializingAction, this.initializingContext);
        } catch (JSONException | InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * With more than one stage, back just finishes the top stage. On the last stage, ExitManager
     * decides whether this press exits; otherwise a toast asks for another press.
     */
    public void pageBack() {
        if (this.appStages.size() > 1) {
            this.topStage().finishStage();
        } else {
            if (ExitManager.exitManager().shouldExit()) {
                try {
                    // A NullPointerException here means there is no top stage, so the process is
                    // ended outright.
                    topStage().getActivity().setResult(Stage.RESULT_WITH_EXIT);
                    topStage().realFinish();
                } catch (NullPointerException np) {
                    np.printStackTrace();
                    // 没有固定入口，直接退出程序
                    System.exit(0);
                }
            } else {
                Toast.makeText(this.topStage().getActivity(), "再点击一次返回退出程序", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Removal matches by equals; r is false when the stage was not in the list.
     */
    public void removeStageFromStack(IStage s) {
        boolean r = this.appStages.remove(s);
        Log.e("Stage", String.format("Remove from stack: %s, res: %b", s.toString(), r));
    }

    public WebViewManager getWebViewManager() {
        return this.webViewManager;
    }
}
