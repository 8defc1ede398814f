/*
 * Computes the MD5 digest of a byte array and returns it as 32 lowercase hex characters.
 */
package com.tortarix.mobile.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex text.
 */
public class MD5Helper {

    public static String md5ForBytes(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0–255, and %02x pads it to two digits: -1
                // gives "ff" and 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the same result as md5ForBytes.
     */
    public static String getMessageDigest(byte[] data) {
        return md5ForBytes(data);
    }
}
