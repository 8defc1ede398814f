/*
 * Drives FastLoginActivity against the devhost backend. open runs the login action through
 * PageSupport, waits for the activity intent it starts and creates the activity from it, then
 * finds the name, password and button views by resource name. submit fills the fields and clicks
 * the button. The tests check the remembered user name, the request sent to the validate URL, the
 * session info stored from the reply and the alert shown for each failure. alerted reads that
 * alert from the latest showing dialog.
 */
package com.tortarix.mobile.buz.session;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.JLocalStorage;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import devhost.Backend;
import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native login screen, opened by the login action, against the backend's users.
 */
@RunWith(RobolectricTestRunner.class)
public class FastLoginActivityTest {
    /**
     * This is the default validate path; a validate_url arg replaces it, as the last test shows.
     */
    static final String VALIDATE = "/nebula_mobile/fast_mobile_auth.json";
    FastLoginActivity login;
    EditText user, password;
    Button button;

    @Before
    public void start() {
        Host.launch(null);
    }

    void open(String args) throws Exception {
        new PageSupport().processAction(new JSONObject("{'action':'login','args':" + args + "}"));
        Intent[] next = new Intent[1];
        // Each check takes the next started intent, so intents for other activities are passed
        // over until one targets FastLoginActivity.
        assertTrue(Host.pumpUntil(() -> (next[0] = Host.nextStarted()) != null
                && next[0].getComponent().getClassName().equals(FastLoginActivity.class.getName()), 5000));
        login = (FastLoginActivity) Host.open(next[0]).get();
        user = (EditText) login.findViewById(login.getPackageHelper().id("user_name"));
        password = (EditText) login.findViewById(login.getPackageHelper().id("password"));
        button = (Button) login.findViewById(login.getPackageHelper().id("login_button"));
    }

    void submit(String name, String pass) {
        user.setText(name);
        password.setText(pass);
        button.performClick();
    }

    static String alerted() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one was dismissed, so an alert that
        // has already closed never matches.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void goodCredentialsRunTheReplyAndRememberTheUser() throws Exception {
        // A saved user name pre-fills the name field and ticks remember.
        JLocalStorage.storage().save(FastLoginActivity.STORAGE_USER_NAME_KEY, "bob");
        AppSession session = ApplicationStack.stack().currentAppSession();
        // The token set here must reach the validate request as its token header.
        session.setNewToken("tok-1");
        open("{}");
        assertEquals("bob", user.getText().toString());
        assertTrue(((CheckBox) login.findViewById(login.getPackageHelper().id("remember"))).isChecked());
        assertEquals("登录", button.getText().toString());

        int before = Host.backend().requestsTo(VALIDATE).size();
        submit("alice", "wonderland");
        // Runs main-looper tasks one at a time until the click disables the button, so the busy
        // label can be checked before the reply is handled.
        while (button.isEnabled()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("登录中…", button.getText().toString());

        // The reply's user and org land in memo "info". The wait also needs the button enabled
        // again, after which its label is restored.
        assertTrue(Host.pumpUntil(() -> session.memo.getJSONObject("info").getJSONObject("org")
                .getString("code").equals("acme") && button.isEnabled(), 5000));
        assertEquals(7, session.memo.getJSONObject("info").getJSONObject("user").getInt("id"));
        assertEquals("登录", button.getText().toString());
        // Remember was on, so the submitted name replaces the saved "bob".
        assertEquals("alice", JLocalStorage.storage().get(FastLoginActivity.STORAGE_USER_NAME_KEY));
        // Indexing at the earlier count picks the request this submit sent, not earlier ones.
        Backend.Req sent = Host.backend().requestsTo(VALIDATE).get(before);
        assertEquals("POST", sent.method);
        assertEquals("tok-1", sent.header(AppSession.TOKEN_HEADER));
        // The credentials go in a JSON body as login and password.
        JSONObject body = new JSONObject(sent.body);
        assertEquals("alice", body.getString("login"));
        assertEquals("wonderland", body.getString("password"));
    }

    @Test
    public void emptyFieldsAlertAndSendNothing() throws Exception {
        open("{}");
        int before = Host.backend().requests.size();
        // An empty name and then an empty password each raise their own alert and send no request.
        submit("", "x");
        assertEquals("用户名不能为空", alerted());
        submit("alice", "");
        assertEquals("密码不能为空", alerted());
        // Pumping 200 ms gives any stray request time to be made before the request count is
        // compared.
        Host.pump(200);
        assertEquals(before, Host.backend().requests.size());
        assertTrue(button.isEnabled());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndClearsPassword() throws Exception {
        open("{}");
        ((CheckBox) login.findViewById(login.getPackageHelper().id("remember"))).setChecked(false);
        // With remember unticked, neither the failed login nor the successful one that follows
        // stores a name.
        submit("alice", "wrong");
        // The server's error message is shown, and the password field is emptied.
        assertTrue(Host.pumpUntil(() -> "用户名或密码错误".equals(alerted()) && button.isEnabled(), 5000));
        assertEquals("", password.getText().toString());
        submit("alice", "wonderland");
        assertTrue(Host.pumpUntil(() -> Host.backend().requestsTo(VALIDATE).size() > 0 && button.isEnabled()
                && ApplicationStack.stack().currentAppSession().memo.has("info"), 5000));
        assertEquals(null, JLocalStorage.storage().get(FastLoginActivity.STORAGE_USER_NAME_KEY));
    }

    @Test
    public void notFoundWithoutBodyShowsSystemError() throws Exception {
        // A local server answers every path with 404 and an empty body; the session host is
        // pointed at it after the screen opens.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(404, 0);
            ex.close();
        });
        server.start();
        open("{}");
        ApplicationStack.stack().currentAppSession().setHost("http://127.0.0.1:" + server.getAddress().getPort());
        submit("alice", "wonderland");
        // A 404 with no body produces the generic system-error alert.
        assertTrue(Host.pumpUntil(() -> "系统异常".equals(alerted()) && button.isEnabled(), 5000));
        server.stop(0);
    }

    @Test
    public void replyThatIsNoActionShowsNetworkError() throws Exception {
        // validate_url points at the HTML index page, so the POST gets a reply that is not an
        // action, and the network-error alert shows.
        open("{'validate_url':'/index.html'}");
        int before = Host.backend().requestsTo("/index.html").size();
        submit("alice", "wonderland");
        assertTrue(Host.pumpUntil(() -> "网络错误，请稍后再试".equals(alerted()) && button.isEnabled(), 5000));
        assertEquals("POST", Host.backend().requestsTo("/index.html").get(before).method);
    }
}
