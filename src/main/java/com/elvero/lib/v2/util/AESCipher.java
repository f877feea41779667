package com.elvero.lib.v2.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {

    /**
     * Properties
     * */
    private static final String ALGORITHM = "AES";
    /*
    * takes String and encrypt it with a key also String
     */
    public static String encrypt(String valueToEnc, String key) throws Exception {

        Key secretKey = base64StringIntoKey(key);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return Base64.encodeToString(cipher.doFinal(valueToEnc.getBytes()),false);
    }

    /*
    takes encryped value and decrypt it with key also string
     */
    public static String decrypt(String valueToDec, String key) throws Exception {

        Key secretKey = base64StringIntoKey(key);
        byte[] bytetoDec = Base64.decodeFast(valueToDec);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] byteDec = cipher.doFinal(bytetoDec);
        return new String(byteDec);
    }
    /*
    takes key and returns corresponding string lastLineBreak =false
     */
    public static String keyIntoBase64String (Key key){

        return Base64.encodeToString(key.getEncoded(), false);
    }

    /*
    takes base64String  without line splits and converts it into a key
     */

    public static Key base64StringIntoKey (String base64Key){

        byte[] keyInByteArray = Base64.decodeFast(base64Key);
        return new SecretKeySpec(keyInByteArray,"AES");
    }

    /*
    takes key size in bits returns a key of given AES
     */

    public static Key generateAESKey (int keySize) throws Exception{

        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        generator.init(keySize);
        return generator.generateKey();
    }

    /*
    returns 256 bit long base64 String of AES key without line splits
     */

    public static String generateAESKeyString () throws Exception{

        int keySize =256;
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        generator.init(keySize);
        Key key = generator.generateKey();

        return keyIntoBase64String(key);
    }

}
