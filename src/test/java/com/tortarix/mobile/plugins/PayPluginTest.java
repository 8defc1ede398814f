/*
 * Checks the Alipay plugin end to end: payOrder builds an order string from nine arguments, signs
 * it with the given RSA private key and hands it to PayTask, whose sent orders and scripted
 * answers the test reads. The signature is verified with the matching public key. Three answers
 * follow: the default one, a paid one whose signature does not verify, and a paid one signed with
 * the key published under info.alipay.public_key. Too few arguments must throw before any order is
 * sent.
 */
package com.tortarix.mobile.plugins;

import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.tortarix.mobile.pages.InfoLoader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Locale;

import devhost.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Alipay: PayPlugin of a shown stage signs the order and hands it to PayTask, which
 * answers unpaid unless the test sets another answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPluginTest {

    @Test
    public void signedOrderGoesToAlipayAndOnlySignedAnswersArePaid() throws Exception {
        // The German locale writes decimals with a comma, so the expected total_fee of 0.10 shows
        // the amount is formatted apart from the default locale.
        Locale.setDefault(Locale.GERMANY);
        CordovaPlugin plugin = ExternalAppPluginTest.stagePlugin("PayPlugin");
        // A fresh key pair for each run: the private half goes to the plugin as Base64 of its
        // PKCS#8 encoding, and the public half checks what it signed.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair keys = gen.generateKeyPair();
        // Arguments in order: partner, seller id, private key, trade number, subject, body,
        // amount, notify URL, timeout; the expected content below shows the field each one fills.
        JSONArray args = new JSONArray().put("2088000000000001").put("seller@example.org")
                .put(Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT))
                .put("T-42").put("茶").put("Green tea").put(0.1).put("http://127.0.0.1:18080/notify").put("30m");

        // Counting first lets the test pick out the order this call adds, whatever was sent
        // before.
        int sent = PayTask.orders().size();
        CallbackContext unpaid = new CallbackContext(null, null);
        assertTrue(plugin.execute("payOrder", args, unpaid));
        // The order need not be sent by the time execute returns, so the test waits up to 5000 ms
        // for it.
        assertTrue(Host.pumpUntil(() -> PayTask.orders().size() > sent, 5000));
        String order = PayTask.orders().get(sent);
        // Fields come in this fixed order, each value quoted, the amount with two decimals (0.1
        // becomes 0.10) and the notify URL percent-encoded; this exact string is what gets signed.
        String content = "partner=\"2088000000000001\"&out_trade_no=\"T-42\"&subject=\"茶\"&body=\"Green tea\""
                + "&total_fee=\"0.10\"&it_b_pay=\"30m\"&notify_url=\"http%3A%2F%2F127.0.0.1%3A18080%2Fnotify\""
                + "&service=\"mobile.securitypay.pay\"&_input_charset=\"UTF-8\"&payment_type=\"1\""
                + "&seller_id=\"seller@example.org\"";
        assertTrue(order, order.startsWith(content + "&sign=\"") && order.endsWith("\"&sign_type=\"RSA\""));
        // Cuts out the signature between the 7 characters of &sign=" and the 17 of
        // "&sign_type="RSA", then URL-decodes it because it is sent encoded.
        String sign = URLDecoder.decode(order.substring(content.length() + 7, order.length() - 17), "UTF-8");
        // SHA1withRSA over the UTF-8 bytes of the content must accept it, so the plugin signed
        // exactly that string with the given key.
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(keys.getPublic());
        check.update(content.getBytes("UTF-8"));
        assertTrue(check.verify(Base64.decode(sign, Base64.DEFAULT)));
        assertTrue(Host.pumpUntil(unpaid::isFinished, 5000));
        assertFalse(unpaid.isOk());
        // With no scripted answer the payment is reported as a failure whose message starts with
        // status 6001.
        assertTrue(unpaid.getMessage().toString().startsWith("resultStatus={6001}"));

        // This content is signed with the same private key, and the public key is published under
        // info.alipay.public_key, so the plugin can verify answers that claim payment.
        String paidContent = "partner=\"2088000000000001\"&success=\"true\"";
        Signature alipay = Signature.getInstance("SHA1withRSA");
        alipay.initSign(keys.getPrivate());
        alipay.update(paidContent.getBytes("UTF-8"));
        String alipaySign = Base64.encodeToString(alipay.sign(), Base64.NO_WRAP);
        InfoLoader.infoLoader().getInfo().put("alipay", new JSONObject()
                .put("public_key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));

        // Status 9000 whose signature is not over this content: the plugin must still report
        // failure.
        PayTask.answerNextWith("resultStatus={9000};memo={done};result={" + paidContent + "&sign_type=\"RSA\"&sign=\"c2lnbg==\"}");
        CallbackContext forged = new CallbackContext(null, null);
        plugin.execute("payOrder", args, forged);
        assertTrue(Host.pumpUntil(forged::isFinished, 5000));
        assertFalse("a signature that does not verify is no payment", forged.isOk());

        String result = paidContent + "&sign_type=\"RSA\"&sign=\"" + alipaySign + "\"";
        // The same answer with the real signature succeeds, and the callback gets the result split
        // into status, memo, raw result, sign type and signature string.
        PayTask.answerNextWith("resultStatus={9000};memo={done};result={" + result + "}");
        CallbackContext paid = new CallbackContext(null, null);
        plugin.execute("payOrder", args, paid);
        assertTrue(Host.pumpUntil(paid::isFinished, 5000));
        JSONObject answer = (JSONObject) paid.getMessage();
        assertEquals("9000", answer.getString("resultStatus"));
        assertEquals("done", answer.getString("memo"));
        assertEquals(result, answer.getString("result"));
        assertEquals("RSA", answer.getString("signType"));
        assertEquals(alipaySign, answer.getString("signString"));
    }

    @Test
    public void tooFewArgumentsThrowToTheHostAndPayNothing() throws Exception {
        CordovaPlugin plugin = ExternalAppPluginTest.stagePlugin("PayPlugin");
        int sent = PayTask.orders().size();
        try {
            // Eight arguments instead of nine: execute throws JSONException to the host instead of
            // answering the callback, and 500 ms later no order has been sent.
            plugin.execute("payOrder", new JSONArray("['p','s','k','T-1','x','y',1.5,'http://n']"),
                    new CallbackContext(null, null));
            fail();
        } catch (JSONException expected) {
        }
        Host.pump(500);
        assertEquals(sent, PayTask.orders().size());
    }
}
