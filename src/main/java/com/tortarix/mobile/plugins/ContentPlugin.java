/*
 * Exposes content records to the Cordova web layer. execute stores the callback and argument array
 * in fields and dispatches on the action name to one method per action, and each method reads its
 * inputs from args and answers through callback. Lookups, URL resolution, file creation,
 * preparation and state queries go through ContentNode. loadBase64 and createByBase64File move
 * their work onto the application's async processor, passing the current callback into a Runnable.
 * Errors are reported to the caller as short message strings after the stack trace is printed.
 */
package com.tortarix.mobile.plugins;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.ContentStorage;
import com.tortarix.mobile.content.db.Content;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPlugin extends CordovaPlugin {
    /**
     * Overwritten by every execute call, so the action methods must read it during that call; work
     * that finishes later keeps its own reference to the callback.
     */
    CallbackContext callback;
    JSONArray args;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        callback = callbackContext;
        this.args = args;
        // Unknown actions return false, which Cordova treats as an invalid action instead of the
        // callback being called.
        boolean r = true;
        if (action.equals("load")) {
            load();
        } else if (action.equals("accessibleURL")) {
            accessibleURL();
        } else if (action.equals("createByBase64File")) {
            createByBase64File();
        } else if (action.equals("loadBase64")) {
            loadBase64();
        } else if (action.equals("createByFile")) {
            createByFile();
        } else if (action.equals("prepare")) {
            prepare();
        } else if (action.equals("loadContentState")) {
            loadContentState();
        } else {
            r = false;
        }

        return r;
    }

    @PluginMethod
    public void loadBase64() {
        try {
            String urid = args.getString(0);
            // The loader receives the same processor it runs on, so it can reschedule itself while
            // the content is still downloading.
            Application.app.getAsyncProcessor().execute(
                    new ContentBase64Loader(callback, urid, Application.app.getAsyncProcessor()) );
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("参数异常");
        }
    }

    class ContentBase64Loader implements Runnable {
        CallbackContext callbackContext;
        Processor processor;
        String urid;
        /**
         * Counts invocations of run across reschedules; the 31st run gives up with an error
         * instead of fetching again.
         */
        int runCount;

        ContentBase64Loader(CallbackContext callbackContext, String urid, Processor processor) {
            this.callbackContext = callbackContext;
            this.urid = urid;
            this.processor = processor;
            runCount = 0;
        }

        @Override
        public void run() {
            runCount ++;
            if (runCount > 30) {
                callbackContext.error("超时");
                return;
            }
            Content c = null;
            try {
                // An SQLException is printed and leaves c null, so it is reported through the same
                // lookup-error branch as a missing record.
                c = ContentNode.app().loadWithSyncFetch(urid);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (c == null) {
                callbackContext.error("查找异常");
                return;
            }

            if (c.isDownloading()) {
                // Re-submits this same object with a delay argument of 1000, keeping runCount. For
                // example, content still downloading on runs 1 to 30 yields 30 fetch attempts and
                // then the timeout error on run 31.
                processor.execute(this, 1000);
                return;
            }

            ContentStorage.ContentFile cf = ContentNode.app().contentFileFromContent(c);
            String base64Content = cf.getBase64String();
            // The base64 text comes from the stored file for the record; a null result is reported
            // as an error instead of an empty success.
            if (base64Content == null) {
                callbackContext.error("BASE异常");
            } else {
                // The success payload pairs the original file name with the base64 body.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("fileName", c.getOriginalFileName());
                    jsonObject.put("base64", base64Content);
                    callbackContext.success(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("JSON异常");
                }

            }
        }
    }

    @PluginMethod
    public void load() {
        try {
            String urid = args.getString(0);
            // Unlike loadBase64, this lookup runs synchronously on the calling thread and does not
            // wait out a download; a missing record is reported as the error string "null".
            Content c = ContentNode.app().load(urid);
            if (c != null) {
                callback.success(c.serializableHash());
            } else {
                callback.error("null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("JSON异常");
        }  catch (SQLException e) {
            e.printStackTrace();
            callback.error("数据异常");
        }
    }

    @PluginMethod
    public void accessibleURL() {
        try {
            String urid = args.getString(0);
            // The URL resolved by ContentNode is passed straight to success.
            callback.success( ContentNode.app().accessibleURL(urid) );
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("JSON异常");
        } catch (SQLException e) {
            e.printStackTrace();
            callback.error("数据查询异常");
        }
    }

    @PluginMethod
    public void createByBase64File() {
        try {
            String fileContent = args.getString(0);
            final String fileType = args.getString(1);
            // The base64 payload and type are captured together with the callback into the
            // Runnable, since the args and callback fields may be replaced before it runs.
            Application.app.getAsyncProcessor().execute(new AsyncCreateByBase64File(fileContent, fileType, callback));
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(e.toString());
        }
    }

    class AsyncCreateByBase64File implements Runnable {
        String fileContent;
        String fileType;
        CallbackContext callback;

        AsyncCreateByBase64File(String fileContent, String fileType, CallbackContext callback) {
            this.fileContent = fileContent;
            this.fileType = fileType;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Decoding and storing run on the async processor; an IllegalArgumentException is
                // reported with its text, and an SQLException with a fixed message.
                Content c = ContentNode.app().createByBase64File(fileContent, fileType);
                callback.success(c.serializableHash());
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
                callback.error(e.toString());
            } catch (SQLException e) {
                e.printStackTrace();
                callback.error("数据内容异常");
            }
        }
    }

    @PluginMethod
    public void createByFile() {
        try {
            String filePath = args.getString(0);
            // Runs synchronously, unlike createByBase64File, and returns the new record's
            // serializable hash on success.
            Content c = ContentNode.app().createByFile(filePath);
            callback.success(c.serializableHash());
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("JSON异常");
        } catch (SQLException e) {
            e.printStackTrace();
            callback.error("数据内容异常");
        }
    }

    @PluginMethod
    public void prepare() {
        try {
            String urid = args.getString(0);
            if (urid != null) {
                ContentNode.app().prepare(urid);
            }
            // Success is sent whether or not a urid was prepared; prepare's own outcome is not
            // reported back.
            callback.success();
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("JSON异常");
        }
    }

    @PluginMethod
    public void loadContentState() {
        try {
            JSONArray urids = args.getJSONArray(0);
            // ContentNode receives a plain list of ids copied from the JSON array, and the state
            // object it returns is sent back unchanged.
            List<String> us = new ArrayList<String>(urids.length());
            for (int i = 0; i < urids.length(); i ++) {
                us.add(urids.getString(i));
            }
            JSONObject resp = ContentNode.app().loadContentState(us);
            callback.success(resp);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("JSON异常");
        }
    }
}
