/*
 * Static helpers for a hex SHA-256 digest and an HMAC-SHA256 over UTF-8 text. A checked security
 * exception is rethrown as IllegalStateException.
 */
package com.zalmerio.plugins.impl.simpleplugin.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * hashing for request signing (AWS signature version 4).
 */
public class Encoder {

    /**
     * @return the lower-case hex SHA-256 digest of the UTF-8 text
     */
    public static String generateHex(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps each byte's leading zero, so the result is always 64 characters; for
                // example, byte 0x0a becomes "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the raw 32-byte MAC rather than hex text.
     */
    public static byte[] HmacSHA256(String data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
