// Stand-in for the WeChat app as reached through the WeChat SDK (libammsdk); no WeChat app exists here.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the WeChat app with nobody paying. Every request is recorded (sent()). A PayReq is
 * answered as WeChat does when the user leaves without paying: errCode -2 is sent to the app's
 * own &lt;package&gt;.wxapi.WXPayEntryActivity, which passes it on through handleIntent.
 */
public class WXAppStandIn implements IWXAPI {

    public static final int ERR_USER_CANCEL = -2;
    static final String EXTRA_ERR_CODE = "wx_standin_err_code";
    static final String EXTRA_ERR_STR = "wx_standin_err_str";
    static final String EXTRA_PREPAY_ID = "wx_standin_prepay_id";
    static final String EXTRA_TRANSACTION = "wx_standin_transaction";

    private final Context context;
    private String appId;
    private final List<BaseReq> sent = new CopyOnWriteArrayList<BaseReq>();

    WXAppStandIn(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** Requests handed to WeChat so far, oldest first. */
    public List<BaseReq> sent() {
        return sent;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return appId != null;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        sent.add(req);
        if (req instanceof PayReq) {
            String pkg = context.getPackageName();
            Intent answer = new Intent();
            answer.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
            answer.putExtra(EXTRA_ERR_STR, "user cancelled the payment");
            answer.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
            answer.putExtra(EXTRA_TRANSACTION, req.transaction);
            context.startActivity(answer);
        }
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
