/*
 * Decodes standard Base64 text into a string whose chars each hold one decoded byte value. A
 * static 128-entry table gives each character code its 6-bit value. decode passes characters one
 * at a time to packBits, which builds three bytes from four sextets in a three-char buffer, and
 * each completed group is appended to the result.
 */
package com.ElmeRen.util;

import com.ElmeRen.HttpSrv.ServerLogger;

public final class Base64Decoder {
    /**
     * Indexed by character code, so input characters must be below 128. Any code outside the
     * Base64 alphabet, whitespace included, decodes as 0.
     */
    private static final byte[] decodeTable = new byte[128];

    static {
        ServerLogger.logToOutput("formating base64");
        initTable();
    }

    private static final void initTable() {
        decodeTable[0] = 0;

        for (int i = 0; i < 128; ++i) {
            if ((i >= 65) && (i <= 90))
                decodeTable[i] = ((byte) (i - 65));
            else if ((i >= 97) && (i <= 122))
                decodeTable[i] = ((byte) (i - 97 + 26));
            else if ((i >= 48) && (i <= 57))
                decodeTable[i] = ((byte) (i - 48 + 52));
            else {
                decodeTable[i] = 0;
            }
        }

        decodeTable[43] = 62;
        decodeTable[47] = 63;
    }

    /**
     * idx is the sextet's position 0–3 in the group, and masking with 0xFF drops bits shifted past
     * a byte. For "TWFu" the sextets 19, 22, 5 and 46 give 76|1=77, 96|1=97 and 64|46=110, which
     * is "Man".
     */
    private static final void packBits(char[] buf, int idx, int c) {
        switch (idx) {
            case 0:
                buf[0] = ((char) decodeTable[c]);
                buf[0] = ((char) (buf[0] << 2));
                buf[0] = ((char) (buf[0] & 0xFF));
                break;
            case 1:
                buf[1] = ((char) decodeTable[c]);
                buf[0] = ((char) (buf[0] | buf[1] >>> 4 & 0xFF));
                buf[1] = ((char) (buf[1] << 4));
                buf[1] = ((char) (buf[1] & 0xFF));
                break;
            case 2:
                buf[2] = ((char) decodeTable[c]);
                buf[1] = ((char) (buf[1] | buf[2] >>> 2 & 0xFF));
                buf[2] = ((char) (buf[2] << 6));
                buf[2] = ((char) (buf[2] & 0xFF));
                break;
            case 3:
                buf[2] = ((char) (buf[2] | decodeTable[c]));
        }
    }

    public static final String decode(String base64Text) {
        int i = 0;
        StringBuffer result = new StringBuffer(128);
        char[] tmp = new char[3];

        for (int j = 0; j < base64Text.length(); ++j) {
            char c = base64Text.charAt(j);

            // Padding ends decoding, and anything after the first '=' is ignored.
            if (c == '=') {
                break;
            }
            packBits(tmp, i, c);
            if (++i == 4) {
                i = 0;
                result.append(tmp);
            }
        }

        // A short final group is filled with zero sextets. One byte fewer than the sextets read
        // is then copied, so "TWE" yields "Ma".
        if (i != 0) {
            int n = i - 1;
            while (i != 4) {
                packBits(tmp, i, 0);
                ++i;
            }
            for (int j = 0; j < n; ++j) {
                result.append(tmp[j]);
            }
        }
        return result.toString();
    }
}
