package com.ElmeRen.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests written as lower-case hex, the form HTTP digest authentication exchanges.
 */
public final class ByteEncoder {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Appends the 32 hex digits of the MD5 digest of data to out.
     */
    public static final void encode(byte[] data, StringBuffer out) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        for (int i = 0; i < digest.length; i++) {
            out.append(HEX[(digest[i] >> 4) & 0x0f]).append(HEX[digest[i] & 0x0f]);
        }
    }
}
