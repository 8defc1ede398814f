// Stand-in for the WeChat app as reached through the WeChat SDK (libammsdk); no WeChat app exists here.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the WeChat app with nobody paying. Every request is recorded (sent()). A PayReq is
 * answered as WeChat does when the user leaves without paying: errCode -2 is sent to the app's
 * own &lt;package&gt;.wxapi.WXPayEntryActivity, which passes it on through handleIntent. The intent
 * carries only a one-time mark; the answer stays here until that mark is used, so an intent the
 * stand-in did not send is no answer.
 */
public class WXAppStandIn implements IWXAPI {

    public static final int ERR_USER_CANCEL = -2;
    static final String EXTRA_MARK = "wx_standin_mark";

    private final Context context;
    private String appId;
    private final List<BaseReq> sent = new CopyOnWriteArrayList<BaseReq>();
    private final Map<String, PayResp> answers = new ConcurrentHashMap<String, PayResp>();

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
            PayResp resp = new PayResp();
            resp.errCode = ERR_USER_CANCEL;
            resp.errStr = "user cancelled the payment";
            resp.prepayId = ((PayReq) req).prepayId;
            resp.transaction = req.transaction;
            String mark = UUID.randomUUID().toString();
            answers.put(mark, resp);
            answer.putExtra(EXTRA_MARK, mark);
            context.startActivity(answer);
        }
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        String mark = intent == null ? null : intent.getStringExtra(EXTRA_MARK);
        PayResp resp = mark == null ? null : answers.remove(mark);
        if (resp == null) {
            return false;
        }
        handler.onResp(resp);
        return true;
    }
}
