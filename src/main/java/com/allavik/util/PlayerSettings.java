/*
 * Holds decrypted provisioning settings for a player. The constructor reads com.allavik.prov.*
 * properties, decrypts each one except credentialsHash with a default Crypto, and derives the
 * binary-conversation URL from the web-service authority. The getters expose these values and
 * split the authority URL into pieces. isCredentialHashValid recomputes a SHA-256 digest over the
 * decrypted values and compares it with the stored hash. The no-argument constructor leaves every
 * field null.
 */
package com.allavik.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

public final class PlayerSettings implements Serializable
{
	private static final long serialVersionUID = 6536582983382483414L;

	private static final String AUTHORITY = "authority";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String PK1 = "pk1";
	private static final String PK2 = "pk2";
	private static final String PLAYER_GUID = "playerGuid";
	private static final String CREDENTIALS_HASH = "credentialsHash";
	private static final String MAC_ID = "MACID1234567890";

	private String authority;
	private String binConAuthority;
	private String username;
	private String password;
	private byte[] pk1;
	private byte[] pk2;
	private String playerGuid;
	private String credentialsHash;

	public PlayerSettings()
	{

	}

	public PlayerSettings(final Properties prop) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		final Crypto crypto = new Crypto();
		// A missing property makes getProperty return null, and decodeAndDecrypt then throws a
		// NullPointerException on null.getBytes.
		authority = crypto.decodeAndDecrypt(prop.getProperty(String.format("com.allavik.prov.%s", AUTHORITY)));
		// build the binConAuthority
		StringBuffer authSb = new StringBuffer();
		authSb.append(authority.substring(0, authority.indexOf("/ws/RoamGateway")));
		authSb.append("/roam-gateway/binaryConversation");
		binConAuthority = authSb.toString();

		username = crypto.decodeAndDecrypt(prop.getProperty(String.format("com.allavik.prov.%s", USERNAME)));
		password = crypto.decodeAndDecrypt(prop.getProperty(String.format("com.allavik.prov.%s", PASSWORD)));
		// These two values are kept as raw decrypted bytes, not converted to text.
		pk1 = crypto.decodeAndDecrypt(prop.getProperty(String.format("com.allavik.prov.%s", PK1)).getBytes());
		pk2 = crypto.decodeAndDecrypt(prop.getProperty(String.format("com.allavik.prov.%s", PK2)).getBytes());
		playerGuid = crypto.decodeAndDecrypt(prop.getProperty(String.format("com.allavik.prov.%s", PLAYER_GUID)));
		// Stored as read, without decryption, because it is compared directly against a freshly
		// computed Base64 digest string.
		credentialsHash = prop.getProperty(String.format("com.allavik.prov.%s", CREDENTIALS_HASH));
	}

	public String getAuthority()
	{
		return authority;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public String getPlayerGuid()
	{
		return playerGuid;
	}

	public byte[] getPk1()
	{
		return pk1;
	}

	public byte[] getPk2()
	{
		return pk2;
	}

	public URL getWsUsrl() throws MalformedURLException
	{
		return new URL(getAuthority());
	}

	public String getRealAuthority() throws MalformedURLException
	{
		// URL.getAuthority yields the host plus any port, so the example URL above gives h:443.
		return new URL(getAuthority()).getAuthority();
	}

	public String getPrototcolAndAuthority() throws MalformedURLException
	{
		final URL url = getWsUsrl();
		return url.getProtocol() + "://" + url.getAuthority();
	}

	/**
	 * Gets the protocol + '://' + authority section of the full WS Url as a URL object
	 * 
	 * @return
	 * @throws MalformedURLException
	 */
	public URL getPrototcolAndAuthorityAsURL() throws MalformedURLException
	{
		return new URL(getPrototcolAndAuthority());
	}

	/** returns BinConAuth */
	public String getBinConAuth()
	{
		return binConAuthority;
	}

	public boolean isCredentialHashValid() throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		boolean valid = false;
		// The order of concatenation changes the digest, and any null field is appended as the
		// text null.
		final String plaintext = getAuthority() + getUsername() + getPassword() + MAC_ID + getPlayerGuid();

		MessageDigest md = MessageDigest.getInstance(Constants.SHA_256);
		md.update(plaintext.getBytes());
		byte[] calculatedHash = new Base64().encode(md.digest());

		String strHash = new String(calculatedHash);

		// Throws NullPointerException when credentialsHash is null, as after the no-argument
		// constructor or a missing property.
		valid = credentialsHash.equals(strHash);

		return valid;
	}
}
