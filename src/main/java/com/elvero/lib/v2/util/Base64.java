package com.elvero.lib.v2.util;

/**
 * The library's Base64 text form of binary values (keys, cipher text, signatures, e-mail bodies).
 * The work is done by commons-codec; this class only keeps the call forms the library uses.
 */
public class Base64 {

    /**
     * The standard alphabet with '=' padding. With lineSep false the result is one line; with
     * lineSep true a "\r\n" follows every 76 characters, but not the last line.
     */
    public static String encodeToString(byte[] sArr, boolean lineSep) {
        if (sArr == null) {
            return "";
        }
        if (!lineSep) {
            return org.apache.commons.codec.binary.Base64.encodeBase64String(sArr);
        }
        String encoded = new org.apache.commons.codec.binary.Base64(76).encodeToString(sArr);
        // commons-codec also ends the last line with a separator
        if (encoded.endsWith("\r\n")) {
            encoded = encoded.substring(0, encoded.length() - 2);
        }
        return encoded;
    }

    /**
     * Characters outside the Base64 alphabet, such as line breaks, are skipped. A null string
     * gives null.
     */
    public static byte[] decode(String str) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(str);
    }

    /**
     * For text known to be well formed, such as what encodeToString gives. Decodes the same way
     * as decode.
     */
    public static byte[] decodeFast(String s) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(s);
    }
}
