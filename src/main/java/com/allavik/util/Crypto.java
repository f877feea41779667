/*
 * Encrypts and decrypts bytes with a JCE Cipher in ECB mode with PKCS5 padding, optionally wrapped
 * in Base64 from Commons Codec. Algorithm and key are fixed at construction, and the combined
 * methods chain encode(encrypt(...)) and decrypt(decode(...)). Serialization writes the algorithm
 * and key spec, and readObject rebuilds the transient cipher and codec.
 */
package com.allavik.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class Crypto implements Serializable
{
	public static enum ALGORITHM
	{
		DESede, AES
	};

	public static enum PADDING
	{
		PKCS5Padding
	};

	private static final long serialVersionUID = 1050242247323982228L;

	// 24-byte DESede key
	private static final byte[] GLOBAL_DES3_KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private transient Base64 base64 = new Base64();

	private final ALGORITHM algorithm;
	private SecretKeySpec secretKeySpec;
	private transient Cipher cipher;

	public Crypto(final ALGORITHM algorithm, final byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		this.algorithm = algorithm;
		secretKeySpec = new SecretKeySpec(key, algorithm.toString());
		// Builds a transformation such as DESede/ECB/PKCS5Padding, so an unsupported algorithm or
		// padding name fails here rather than at first use.
		cipher = Cipher.getInstance(String.format("%s/ECB/%s", algorithm, PADDING.PKCS5Padding));
	}

	public Crypto() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		this(ALGORITHM.DESede, GLOBAL_DES3_KEY);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException,
			NoSuchAlgorithmException, NoSuchPaddingException
	{
		in.defaultReadObject();
		// Must follow defaultReadObject, which restores algorithm; without this step a
		// deserialized instance would hold a null cipher and codec.
		cipher = Cipher.getInstance(String.format("%s/ECB/%s", algorithm, PADDING.PKCS5Padding));
		base64 = new Base64();
	}

	private byte[] encode(final byte[] bytes)
	{
		return base64.encode(bytes);
	}

	public byte[] encrypt(final byte[] bytes) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException
	{
		// Both directions share one Cipher, so each call re-inits it for its own mode; calls from
		// several threads on one instance would clash on this state.
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		return cipher.doFinal(bytes);
	}

	public String encryptAndEncode(final String str) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException
	{
		// getBytes here and new String in decodeAndDecrypt use the platform default charset, so
		// both ends need the same default for text to round-trip.
		return new String(encode(encrypt(str.getBytes())));
	}

	private byte[] decode(final byte[] bytes)
	{
		return base64.decode(bytes);
	}

	public byte[] decrypt(final byte[] bytes) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException
	{
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		return cipher.doFinal(bytes);
	}

	public byte[] decrypt(final byte[] bytes, final int offset, final int len) throws InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException
	{
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		return cipher.doFinal(bytes, offset, len);
	}

	public byte[] decodeAndDecrypt(final byte[] bytes) throws IllegalBlockSizeException, InvalidKeyException,
			BadPaddingException
	{
		return decrypt(decode(bytes));
	}

	public String decodeAndDecrypt(final String str) throws IllegalBlockSizeException, InvalidKeyException,
			BadPaddingException
	{
		return new String(decodeAndDecrypt(str.getBytes()));
	}
}
