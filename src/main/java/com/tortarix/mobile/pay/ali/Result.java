package com.tortarix.mobile.pay.ali;

import com.tortarix.mobile.pages.InfoLoader;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An answer of Alipay's PayTask.pay, such as resultStatus={9000};memo={};result={...}. The result
 * part repeats the order as key="value" pairs joined by '&' and, when Alipay signed it, ends with
 * sign_type and sign, an RSA signature of what comes before "&sign_type".
 */
public class Result {

    private static final Pattern PART = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    private final String rawResult;
    private String resultCode;
    private String memo;
    private String resultText;
    private String signType;
    private String signText;
    private String signedContent;

    public Result(String rawResult) {
        this.rawResult = rawResult;
    }

    /**
     * Reads resultStatus, memo and result, then sign_type and sign from the result part.
     */
    public void parseResult() {
        Matcher m = PART.matcher(rawResult.trim());
        while (m.find()) {
            if (m.group(1).equals("resultStatus")) {
                resultCode = m.group(2);
            } else if (m.group(1).equals("memo")) {
                memo = m.group(2);
            } else if (m.group(1).equals("result")) {
                resultText = m.group(2);
            }
        }
        if (resultText != null) {
            int end = resultText.indexOf("&sign_type=");
            signedContent = end < 0 ? null : resultText.substring(0, end);
            for (String pair : resultText.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String value = pair.substring(eq + 1).replace("\"", "");
                if (pair.substring(0, eq).equals("sign_type")) {
                    signType = value;
                } else if (pair.substring(0, eq).equals("sign")) {
                    signText = value;
                }
            }
        }
    }

    /**
     * True only when the result part carries an RSA signature that verifies with Alipay's public key,
     * which info.json holds under alipay.public_key (base64 X.509); false without that key.
     */
    public boolean isSignOk() {
        JSONObject alipay = InfoLoader.infoLoader().getInfo().optJSONObject("alipay");
        String publicKey = alipay == null ? null : alipay.optString("public_key", null);
        return "RSA".equalsIgnoreCase(signType) && signText != null && signedContent != null
                && publicKey != null && Rsa.verify(signedContent, signText, publicKey);
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getMemo() {
        return memo;
    }

    public String getResultText() {
        return resultText;
    }

    public String getSignType() {
        return signType;
    }

    public String getSignText() {
        return signText;
    }
}
