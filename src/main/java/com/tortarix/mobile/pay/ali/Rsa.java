package com.tortarix.mobile.pay.ali;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA signing of Alipay order strings: SHA1withRSA with a PKCS#8 private key given in base64.
 */
public class Rsa {

    private static final String SIGN_ALGORITHM = "SHA1withRSA";

    /**
     * Signs the UTF-8 bytes of content and returns the signature in base64 on one line.
     * A key that is not base64 PKCS#8 RSA throws IllegalArgumentException.
     */
    public static String sign(String content, String privateKey) {
        try {
            byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(key);
            signature.update(content.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("RSA sign failed", e);
        }
    }
}
