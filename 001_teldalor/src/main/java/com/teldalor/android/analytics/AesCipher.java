/*
 * Encrypts a text with AES in CBC mode with PKCS5 padding and returns it as Base64, or returns
 * null after logging when any step throws. The IV is a fixed 16-character literal. The key is a
 * fixed 16-character literal joined to 16 characters picked from a table by two index recurrences,
 * so buildKeyHead, buildCipherKey and buildKeyTail together yield a 32-character key string.
 */
package com.teldalor.android.analytics;

import android.util.Base64;

import com.teldalor.android.JinyLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Base64.DEFAULT wraps its output into lines and ends it with a newline, so the result can
     * hold line breaks; getBytes here uses the platform default charset.
     */
    public static String encrypt(String normalText) {
        IvParameterSpec ivParameterSpec = new IvParameterSpec("69f519ddf9bd4178".getBytes());
        String cipherKey = "71f3786829d24180" + buildKeyHead("e43d217a05334736");

        Cipher cipher;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(cipherKey.getBytes(), "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] cipherText = cipher.doFinal(normalText.getBytes());
            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (Exception e) {
            JinyLogger.logError(e.getMessage());
        }
        return null;
    }

    static String buildKeyHead(String keyTyp) {
        return buildCipherKey("2170390cf61940b9");
    }

    // Picks characters of the key table at Fibonacci-like positions.
    static String buildCipherKey(String s) {
        StringBuilder result = new StringBuilder();
        Integer a = 0;
        Integer b = a + 1;
        Integer c;
        Integer d = b;

        // Each pass moves d into b and sets d to their sum, so the index b + d runs 2, 3, 5, 8,
        // 13, 21, 34, 55 over the eight passes; the eight characters from buildKeyTail follow.
        for (int i = 1; i <= 8; i++) {
            String key = "bdc3bd74447d460686fbabc99d020e41922efe7861da4ed5ba231bcfa6506c2f7fa2c96649be4252afb7f5b9ec36cfd636ca21c77630463a8afafb6c271057a79a4bcca37e4c480b8a36c7e8e23c15afa21c9d6ae7f24c039415a3473b3f9d7599d3e9829701418fa3b53787bd2a055f";
            result.append(key.charAt(b + d));
            c = d;
            d = b + d;
            b = c;
        }

        result.append(buildKeyTail());
        return result.toString();
    }

    static String buildKeyTail() {
        StringBuilder result = new StringBuilder();
        Integer a = 0, b = 2;
        Integer c;
        // Starting from a = 0 and b = 2, the index a + b runs 2, 4, 6, 10, 16, 26, 42, 68, all
        // inside the table, so charAt never goes out of range.
        for (int i = 1; i <= 8; i++) {
            String key = "bdc3bd74447d460686fbabc99d020e41922efe7861da4ed5ba231bcfa6506c2f7fa2c96649be4252afb7f5b9ec36cfd636ca21c77630463a8afafb6c271057a79a4bcca37e4c480b8a36c7e8e23c15afa21c9d6ae7f24c039415a3473b3f9d7599d3e9829701418fa3b53787bd2a055f";
            result.append(key.charAt(a + b));
            c = b;
            b = a + b;
            a = c;
        }
        return result.toString();
    }
}
