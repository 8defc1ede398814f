/*
 * Checks page actions that act on the UI, the session, notifications and files, each sent through
 * StageHost.dispatch or PageSupport and observed on Robolectric shadows. Most tests first create a
 * session with Host.session and show the index page with openPage, so a stage is on top of
 * ApplicationStack for the action to work on. Results are read back from several places: the view
 * tree through shown, the session memo, NotificationManager, the intents a stage starts, or the
 * JSON that processResultAction returns. Each test ends with Host.stop.
 */
package com.tortarix.mobile.pages.processor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.mobile.view.setting.MainSettingActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import devhost.Backend;
import devhost.Host;

import static com.tortarix.mobile.view.StageHost.dispatch;
import static com.tortarix.mobile.view.StageHost.nextStarted;
import static com.tortarix.mobile.view.StageHost.openPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShowMessage, ShowSetting, DispatchEvent, LocalMessageReaded, RecordInfo, InstallApp and LoadEXIF,
 * dispatched as a page would.
 */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
    static final String INDEX = Backend.HOST + "/index.html";

    @After
    public void stop() {
        Host.stop();
    }

    /** The view holding the text, or null. */
    static View shown(View view, String text) {
        // Depth-first search in child order: a TextView whose text equals text is returned before
        // later siblings are looked at, so the first match in tree order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof check ends the loop at once for leaf views, so the casts only run on view
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Shows a banner titled title, checks its height and clicks it; returns once it is gone. */
    static void showAndClick(StageActivity stage, String title) throws Exception {
        View root = stage.getWindow().getDecorView();
        // message_id stays m1 for every banner; title is spliced into the JSON unescaped, so it
        // must not contain a single quote.
        dispatch("{'action':'ShowMessage','args':{'title':'" + title + "','message_id':'m1'}}");
        assertTrue(Host.pumpUntil(() -> shown(root, title) != null, 5000));
        View banner = shown(root, title);
        // The matched TextView sits inside the banner, so climbing parents until one has a click
        // listener finds the clickable banner container.
        while (!banner.hasOnClickListeners()) {
            banner = (View) banner.getParent();
        }
        // The expected height comes from the notification_height dimension, looked up by name
        // through PackageHelper and converted to pixels.
        int height = stage.getResources().getDimensionPixelSize(new PackageHelper(stage).dimen("notification_height"));
        assertEquals(height, banner.getLayoutParams().height);
        banner.performClick();
        assertTrue(Host.pumpUntil(() -> shown(root, title) == null, 5000));
    }

    @Test
    public void showMessageBannerOpensTheImMessageOnClick() throws Exception {
        Host.session();
        StageActivity stage = openPage(INDEX);
        JSONObject memo = ApplicationStack.stack().currentAppSession().memo;
        ViewGroup content = (ViewGroup) stage.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // A ShowMessage without a title adds nothing: after 300 ms of pumping, the content view
        // has the same number of children.
        dispatch("{'action':'ShowMessage','args':{'message_id':'m0'}}");
        Host.pump(300);
        assertEquals(views, content.getChildCount());
        // With no widget configured, clicking the banner runs no action, so the memo gets no info
        // object.
        showAndClick(stage, "No widget");
        assertFalse(memo.has("info"));
        // Configuring an im widget whose action is SetInfo makes the next banner click run that
        // action, seen as info.im in the memo.
        ApplicationStack.stack().getManager().updateWidgetByConfig(new JSONArray(
                "[{'name':'im','action':{'action':'SetInfo','args':{'name':'im','value':{}}}}]"));
        showAndClick(stage, "Mail");
        assertTrue(Host.pumpUntil(() -> memo.getJSONObject("info").has("im"), 5000));
    }

    @Test
    public void showSettingOpensSettingsFromTheTopStage() throws Exception {
        Host.session();
        openPage(INDEX);
        dispatch("{'action':'ShowSetting','args':{}}");
        Intent next = nextStarted();
        assertEquals(MainSettingActivity.class.getName(), next.getComponent().getClassName());
        // The settings screen is built from the started intent and must show the expected label in
        // its view tree.
        assertNotNull(shown(Host.open(next).get().getWindow().getDecorView(), "退出登录"));
    }

    @Test
    public void dispatchEventFiresInThePages() throws Exception {
        Host.session();
        openPage(INDEX);
        Stage top = (Stage) ApplicationStack.stack().topStage();
        dispatch("{'action':'DispatchEvent','args':{'event':'refresh','memo':{'n':1}}}");
        // The event name and the memo as detail are written into a JavaScript snippet evaluated in
        // the top stage's app view; the memo {'n':1} appears serialised as {"n":1}.
        assertTrue(Host.pumpUntil(() -> shadowOf(top.getAppView()).getLastEvaluatedJavascript()
                .contains("evt.initEvent(\"refresh\", true, true);evt.detail = {\"n\":1};document.dispatchEvent(evt);"), 5000));
    }

    @Test
    public void localMessageReadedWithdrawsTheOpenedOrNamedNotification() throws Exception {
        // The launch intent marks the app as opened from notification 8.
        Intent intent = new Intent().putExtra("from_notification", true).putExtra("notification_data", "{}")
                .putExtra("notify_id", 8);
        Application app = Host.launch(intent).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification());
        nm.notify(8, new Notification());
        // With no notify_id, the notification the app was opened from, 8, is cancelled while 7
        // stays.
        dispatch("{'action':'LocalMessageReaded','args':{}}");
        assertTrue(Host.pumpUntil(() -> shadowOf(nm).getNotification(8) == null, 5000));
        assertNotNull(shadowOf(nm).getNotification(7));
        // An explicit notify_id cancels that notification instead.
        dispatch("{'action':'LocalMessageReaded','args':{'notify_id':7}}");
        assertTrue(Host.pumpUntil(() -> shadowOf(nm).getNotification(7) == null, 5000));
    }

    @Test
    public void recordInfoAndReportUserNameGoOnTheSession() throws Exception {
        AppSession session = Host.session();
        // Waiting for info.after, set by the done action, is what lets the recorded user id be
        // checked right after.
        dispatch("{'action':'RecordInfo','args':{'info':{'user':{'id':3}},"
                + "'done':{'action':'SetInfo','args':{'name':'after','value':{}}}}}");
        assertTrue(Host.pumpUntil(() -> session.memo.getJSONObject("info").has("after"), 5000));
        assertEquals(3, session.memo.getJSONObject("info").getJSONObject("user").getInt("id"));
        // ReportUserName stores the name at the top level of the memo, not under info.
        dispatch("{'action':'ReportUserName','args':{'user_name':'bob'}}");
        assertTrue(Host.pumpUntil(() -> "bob".equals(session.memo.optString("user_name")), 5000));
    }

    /** The bytes the installer would read (left open: closing a provider's file fails under Robolectric). */
    static byte[] read(Uri uri) throws Exception {
        return IOUtils.toByteArray(Application.app.getContentResolver().openInputStream(uri));
    }

    @Test
    public void installAppStartsTheInstallerOnAFetchedOrLocalPackage() throws Exception {
        Host.session();
        byte[] apk = FileUtils.readFileToByteArray(new File(Host.backend().data, "apps/demo.apk"));
        // A url is fetched from the backend, and the installer is started with the APK MIME type
        // on a URI whose bytes match the package file.
        dispatch("{'action':'InstallApp','args':{'url':'/apps/demo.apk'}}");
        Intent next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("application/vnd.android.package-archive", next.getType());
        assertArrayEquals(apk, read(next.getData()));

        File local = new File(Application.app.getFilesDir(), "local.apk");
        FileUtils.writeByteArrayToFile(local, new byte[]{1, 2});
        // A local path is handed to the installer as is; the path is spliced into the JSON
        // unescaped.
        dispatch("{'action':'InstallApp','args':{'path':'" + local + "'}}");
        assertArrayEquals(new byte[]{1, 2}, read(nextStarted().getData()));
    }

    @Test
    public void loadExifReturnsTheTagsOrNothingForAMissingFile() throws Exception {
        Application app = Host.launch(null).get();
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        FileUtils.writeByteArrayToFile(jpeg, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // ExifInterface writes Make and Orientation into the file, so LoadEXIF has tags to read
        // back.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Tortarix");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        JSONObject tags = new PageSupport().processResultAction(
                new JSONObject("{'action':'LoadEXIF','args':{'path':'" + jpeg + "'}}"));
        // Tag names come back in lowercase, and orientation comes back as a number, 6 for the
        // value written.
        assertEquals("Tortarix", tags.getString("make"));
        assertEquals(6, tags.getInt("orientation"));
        // A path with no file gives an empty object rather than an error.
        assertEquals(0, new PageSupport().processResultAction(
                new JSONObject("{'action':'LoadEXIF','args':{'path':'/no/such.jpg'}}")).length());
    }
}
