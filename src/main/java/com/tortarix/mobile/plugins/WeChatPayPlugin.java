/*
 * Sends a WeChat PayReq built from a JS parameter object and reports the asynchronous payment
 * result back to JavaScript. execute gets the IWXAPI from the current application stack, calls
 * pay, and stores the callback in a static field. pay fills the request, signs it with genAppSign
 * using an MD5 over name=value pairs plus a key, and sends it. The response arrives later through
 * the static callCallback, which completes and clears the stored callback.
 */
package com.tortarix.mobile.plugins;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.MD5Helper;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPayPlugin extends CordovaPlugin {
	private CallbackContext callback;
	private JSONArray args;
	private IWXAPI iwxapi;
	/**
	 * Static so that the static callCallback can reach it; each new pay call overwrites it, so
	 * only the latest payment's callback is kept.
	 */
	public static CallbackContext currentPayCallbackContext;
	
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean isAction = false;
		// The IWXAPI is fetched again on every call from the current progress-dialog support.
		iwxapi = ApplicationStack.stack()
				.getCurrentProgressDialogSupport().getIwxapi();
		this.callback = callbackContext;
		this.args = data;
		if (action.equals("pay")) {
			this.pay(data);
			// This is set only after pay returns; if pay throws JSONException, the previous stored
			// callback stays and the exception goes to Cordova.
			currentPayCallbackContext = this.callback;
			isAction = true;
		}
		// Returning false for any other action lets Cordova report it as an invalid action.
		return isAction;
	}

	@PluginMethod
	public void pay(JSONArray data) throws JSONException {
		PayReq req = new PayReq();
		req.appId = Application.app.getWxAppID();
		JSONObject params = data.getJSONObject(0);
		req.partnerId = JSONReader.readString(params, "partner_id", null);
		req.prepayId = JSONReader.readString(params, "prepay_id", null);
		req.packageValue = JSONReader.readString(params, "package_value", null);
		// The nonce is made locally and becomes part of both the request and the signed string.
		req.nonceStr = genNonceStr();
		req.timeStamp = JSONReader.readString(params, "timestamp", null);

		// The list is kept in ascending name order, and genAppSign joins the pairs in list order
		// without sorting, so this order decides the signature.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		// The input's sign field is not copied to req.sign; it is used as the key appended to the
		// signed string.
		String appSignKey = JSONReader.readString(params, "sign", null);

		req.sign = genAppSign(signParams, appSignKey);

		iwxapi.sendReq(req);
	}

	/**
	 * 简单实现appSign生成
	 * 
	 * @param params
	 *            ：参与签名的参数列表
	 * @param appSignKey
	 *            ：签名用的key值
	 * @return 大写的MD5签名
	 */
	public static String genAppSign(List<NameValuePair> params, String appSignKey) {
		// For example, appid=a and noncestr=n with key k give "appid=a&noncestr=n&key=k". That
		// string is digested by MD5Helper and the result is uppercased.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(appSignKey);

		String appSign = MD5Helper.getMessageDigest(sb.toString().getBytes());
		return appSign.toUpperCase();
	}

	/**
	 * 生成随机的nonceStr
	 */
	String genNonceStr() {
		// nextInt(10000) gives 0 to 9999, so there are at most 10000 distinct nonces.
		return MD5Helper.getMessageDigest(String
				.valueOf(new Random().nextInt(10000)).getBytes());
	}
	
	public static void callCallback(BaseResp resp){
		
		// A response that arrives with no stored callback is ignored.
		if(currentPayCallbackContext != null){
			JSONObject respJSON = new JSONObject();
			try {
				respJSON.put("errCode", resp.errCode);
				respJSON.put("errStr", resp.errStr);
				// errCode 0 counts as success; every other code goes to error with the same JSON.
				if(resp.errCode == 0){
					currentPayCallbackContext.success(respJSON);
				}else{
					currentPayCallbackContext.error(respJSON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// If building the JSON fails, error is still called, with errCode -1 and the
				// exception text.
				try {
					respJSON.put("errCode", -1);
					respJSON.put("errStr", e.toString());
					currentPayCallbackContext.error(respJSON);
				} catch (JSONException e1) {
					e1.printStackTrace();
					currentPayCallbackContext.error(respJSON);
				}
				
			}finally{
				// Clearing the field in finally means each stored callback is completed at most
				// once by this method.
				currentPayCallbackContext = null;
			}
		}
	}
}
