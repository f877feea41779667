package com.elvero.lib.v2.util;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the server's public key. The key string is the public key as the server sends it
 * (tag 162, stored AES-encrypted under the symmetric key): Base64 without line breaks of the
 * X.509 SubjectPublicKeyInfo encoding, the same text form AESCipher uses for its keys.
 */
public class RSACipher {

    private static final String ALGORITHM = "RSA";
    /**
     * Named in full: a bare "RSA" means PKCS#1 padding on the JVM but no padding on Android.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /*
     * takes the UTF-8 text of a message (the Base64 temporary AES key) and encrypts it with the
     * public key; the result is single-line Base64
     */
    public static String encrypt(String valueToEnc, String key) throws Exception {

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, base64StringIntoKey(key));
        byte[] byteEnc = cipher.doFinal(valueToEnc.getBytes("UTF-8"));

        return Base64.encodeToString(byteEnc, false);
    }

    /*
     * takes Base64 text the server made with its private key and recovers the UTF-8 message with
     * the public key, the only RSA key the client holds
     */
    public static String decrypt(String valueToDec, String key) throws Exception {

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, base64StringIntoKey(key));
        byte[] byteDec = cipher.doFinal(Base64.decodeFast(valueToDec));

        return new String(byteDec, "UTF-8");
    }

    private static Key base64StringIntoKey(String base64Key) throws Exception {
        byte[] keyInByteArray = Base64.decodeFast(base64Key);
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(keyInByteArray));
    }
}
