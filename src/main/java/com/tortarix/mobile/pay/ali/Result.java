package com.tortarix.mobile.pay.ali;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An answer of Alipay's PayTask.pay, such as resultStatus={9000};memo={};result={...}. The result
 * part repeats the order as key="value" pairs joined by '&' and, when Alipay signed it, ends with
 * sign_type and sign. The app holds no Alipay public key, so the signature itself is handed on
 * (getSignType, getSignText) for the page to check; isSignOk tells only that it is there.
 */
public class Result {

    private static final Pattern PART = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    private final String rawResult;
    private String resultCode;
    private String memo;
    private String resultText;
    private String signType;
    private String signText;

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
     * True when the result part carries an RSA signature.
     */
    public boolean isSignOk() {
        return "RSA".equalsIgnoreCase(signType) && signText != null && signText.length() > 0;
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
