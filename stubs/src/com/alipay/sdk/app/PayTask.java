// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (billing); no Alipay app or server exists here.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as Alipay with nobody paying: pay records the order string and answers 6001 (the user left
 * without paying). Only a test's own call to answerNextWith sets another answer, for one pay only.
 */
public class PayTask {

    public static final String UNPAID = "resultStatus={6001};memo={user cancelled the payment};result={}";

    private static final List<String> orders = new CopyOnWriteArrayList<String>();
    private static String nextAnswer;

    public PayTask(Activity activity) {
    }

    /** Order strings handed to pay so far, oldest first. */
    public static List<String> orders() {
        return orders;
    }

    /** For tests: the next pay answers with answer instead of UNPAID. */
    public static synchronized void answerNextWith(String answer) {
        nextAnswer = answer;
    }

    /** Takes an order string and, like the SDK, blocks the calling thread until Alipay answers. */
    public String pay(String orderInfo) {
        orders.add(orderInfo);
        synchronized (PayTask.class) {
            String answer = nextAnswer != null ? nextAnswer : UNPAID;
            nextAnswer = null;
            return answer;
        }
    }
}
