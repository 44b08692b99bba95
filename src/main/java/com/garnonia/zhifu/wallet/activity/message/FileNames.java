package com.garnonia.zhifu.wallet.activity.message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File names made from what a file holds (a URL, a token, a user id): the same text always gives
 * the same name, and the name is safe on every file system.
 */
public class FileNames {

    /** The MD5 of the text, in lowercase hex. */
    public static String toSafeFileName(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
