package com.elvero.lib.v2.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * One-way hash of passwords and the init key before they are put in a request.
 */
public class SHA1Cipher {

    private static final String ALGORITHM = "SHA-1";

    /**
     * SHA-1 of the UTF-8 bytes of the text, as single-line Base64 (28 characters), the same text
     * form the library uses for every other binary value it sends. Returns "" if SHA-1 is not
     * available; the error is only logged.
     */
    public static String encryptPassword(String password) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            byte[] hash = digest.digest(password.getBytes(Charset.forName("UTF-8")));
            result = Base64.encodeToString(hash, false);
        } catch (Exception e) {
            LibLogging.writeLibLogError("SHA1 Error", e.toString());
            e.printStackTrace();
        }
        return result;
    }
}
