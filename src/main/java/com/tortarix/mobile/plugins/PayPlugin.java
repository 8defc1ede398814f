/*
 * Builds a signed Alipay order string from positional Cordova arguments and runs the payment off
 * the calling thread. execute passes "payOrder" on to payOrder. payOrder joins quoted key=value
 * pairs with &, signs that exact text with Rsa.sign, and appends the URL-encoded signature. It
 * then queues an AsyncPayAction. The action blocks on PayTask.pay, posts the raw result to the
 * application handler, and checks it with Result. Finally it completes the Cordova callback
 * through another queued task.
 */
package com.tortarix.mobile.plugins;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.tortarix.mobile.Application;
import com.tortarix.mobile.pay.ali.Result;
import com.tortarix.mobile.pay.ali.Rsa;
import com.tortarix.mobile.view.StageActivity;

import java.net.URLEncoder;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin extends CordovaPlugin {

	public static String TAG = "PayPlugin"; 
	
	 @Override
	 public boolean execute(String action, JSONArray data,
	 CallbackContext callbackContext) throws JSONException {
		 // Only payOrder does any work, but execute returns true for every action name.
		 if(action.equals("payOrder")){
			 this.payOrder(data,callbackContext);
		 }
		 return true;
	 }

	/**
	 * Argument positions are: 0 partner, 1 seller_id, 2 the key argument given to Rsa.sign, 3
	 * trade number, 4 subject, 5 body, 6 amount, 7 notify URL, 8 close time or JSON null.
	 * Locale.US keeps a dot in the amount on any device locale, so 12.5 becomes 12.50.
	 */
	@PluginMethod
	public void payOrder(JSONArray data, CallbackContext callbackContext) throws JSONException {
		// 订单
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + data.getString(0) + "\"";
		// 商户订单号
		orderInfo += "&out_trade_no=" + "\"" + data.getString(3) + "\"";
		// 商品名称
		orderInfo += "&subject=" + "\"" + data.getString(4) + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + data.getString(5) + "\"";
		// 商品订单价格
		orderInfo += "&total_fee=" + "\"" + String.format(Locale.US, "%.2f",data.getDouble(6)) + "\"";
		// 未付款交易的超时时间
		String closeTime = data.get(8) == JSONObject.NULL ? null : data.getString(8);
		// data.get(8) throws JSONException when the array has fewer than nine elements, so callers
		// must pass JSON null at index 8 to leave out it_b_pay.
		if(closeTime != null){
			orderInfo += "&it_b_pay=" + "\"" + closeTime + "\"";
		}
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + URLEncoder.encode(data.getString(7)) + "\"";
		// 接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay";
		// Each of these appends starts with the quote that closes the previous value, giving
		// service="mobile.securitypay.pay"&_input_charset="UTF-8"&payment_type="1" before
		// seller_id.
		orderInfo += "\"&_input_charset=\"UTF-8";
		// 支付类型， 固定值
		orderInfo += "\"&payment_type=\"1";
		// 签约卖家支付宝账号
		orderInfo += "\"&seller_id=" + "\"" + data.getString(1) + "\"";

		// 对订单做RSA 签名
		String sign = Rsa.sign(orderInfo, data.getString(2));
		// 仅需对sign 做URL编码
		sign = URLEncoder.encode(sign);

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign
				+ "\"&sign_type=\"RSA\"";

		Log.i(TAG, "start pay");
		Log.i(TAG, "info = " + payInfo);
		// The host activity must be a StageActivity; any other activity makes this cast throw
		// before the payment is queued.
		StageActivity sa = ((StageActivity)cordova.getActivity());
		// The action goes to the application's async processor instead of running here, so the
		// blocking PayTask.pay call happens later and the Cordova callback is completed from that
		// task.
		Application.app.getAsyncProcessor().execute(
				new AsyncPayAction(cordova.getActivity(),payInfo, callbackContext,sa.getHandler()));
	}
	
	/**
	 * Carries the signed order and the Cordova callback into a background run. payOrder uses the
	 * four-argument constructor, and run needs activity because PayTask is built from it.
	 */
	class AsyncPayAction implements Runnable{
		String orderInfo;
		CallbackContext callbackContext;
		Activity activity;
		Handler handler;
		AsyncPayAction(String orderInfo,CallbackContext callbackContext){
			this.orderInfo = orderInfo;
			this.callbackContext = callbackContext;
		}
		
		public AsyncPayAction(Activity activity,String orderInfo,CallbackContext callbackContext){
			this.orderInfo = orderInfo;
			this.callbackContext = callbackContext;
			this.activity = activity;
		}
		
		public AsyncPayAction(Activity activity,String orderInfo,CallbackContext callbackContext, Handler handler){
			this.orderInfo = orderInfo;
			this.callbackContext = callbackContext;
			this.activity = activity;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			PayTask alipay = new PayTask(activity);
			JSONObject jsonObject = null;
			try {
				// Blocks until Alipay returns its result string.
				String result = alipay.pay(this.orderInfo);

				Log.i(PayPlugin.TAG, "result = " + result);
				
				
				Message msg = new Message();
				// The raw result goes to the application handler as message 2 before verification,
				// so that receiver sees every outcome, whether the signature passes or not.
				msg.what = 2;
				msg.obj = result;
				Application.app.getHandler().sendMessage(msg);
				
				// 对支付结果进行签名验证
				Result res = new Result(result);
				res.parseResult();
				
				boolean signOk = res.isSignOk();
				// Only a result whose signature check passes reaches success, with five fields
				// copied from Result; otherwise the raw result string is passed to error.
				if (signOk) {
					jsonObject = new JSONObject();
					try {
						
						jsonObject.put("resultStatus", res.getResultCode());
						jsonObject.put("memo", res.getMemo());
						jsonObject.put("result", res.getResultText());
						jsonObject.put("signType", res.getSignType());
						jsonObject.put("signString", res.getSignText());
						
						Log.i(TAG,"resultjson = " + jsonObject.toString());

					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
					// jsonObject is reassigned above, so the anonymous Runnable can only capture
					// it through this final copy.
					final JSONObject finaljsonObject = jsonObject;
					
					// The callback is not completed on this thread; it is queued again with 500 as
					// the extra argument, the same way as both error paths.
					Application.app.getAsyncProcessor().execute(new Runnable(){
						@Override
						public void run() {
							callbackContext.success(finaljsonObject);
						}
					}, 500);
				} else {
					Application.app.getAsyncProcessor().execute(new Runnable(){
						@Override
						public void run() {
							callbackContext.error(result);
						}
					}, 500);
				}

			} catch (final Exception e) {
				e.printStackTrace();
				
				Application.app.getAsyncProcessor().execute(new Runnable(){
					@Override
					public void run() {
						callbackContext.error(e.toString());
					}
				}, 500);
			}
			
		}
	}
}
