/*
 * Holds the player settings and a per-context counter, and uses them to build the name/value pair
 * lists that open a session. It also creates DESede Crypto objects keyed from the settings. Both
 * session builders add each optional field only when it is non-null, then always append the player
 * guid and a fresh token, so each call advances the counter. A session guid can be stored and read
 * back once it is known.
 */
package com.allavik.player.android.roampayapi;

import com.allavik.util.Crypto;
import com.allavik.util.Nvp;
import com.allavik.util.PlayerSettings;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;

class AppContext implements Serializable
{
	private static final long serialVersionUID = 5325630388604079909L;
	
	static final String APP_CTX_KEY = "com.allavik.player.android.AppContext";
	
	private PlayerSettings  settings;
	/**
	 * Starts at zero and is pre-incremented, so the first token sent is 1 and the second is 2.
	 */
	private int             token   = 0;
	private Crypto          crypto;
	private Crypto          paymentCrypto;
	private String          sessionGuid;
	
	public AppContext()
	{
		
	}
	
	/**
	 * Settings must be supplied through this constructor before building pairs or Crypto objects,
	 * because both read from settings.
	 */
	AppContext(PlayerSettings ps) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// Save settings locally for future use.
		settings = ps;						
	}
	
	PlayerSettings getSettings()
	{
		return settings;
	}
	
	Vector<Nvp> initiateSessionNvps2(
			String applicationGuid,
			String applicationVersion,
			String osName,
			String osVersion,
			String machineIdentifier,
			String phoneNumber,
			String requestNewKeys)
	{
		final Vector<Nvp> result = new Vector<Nvp>();
		
		if ( applicationGuid != null )
			result.addElement(new Nvp("applicationGuid", applicationGuid));
		if ( applicationVersion != null )
			result.addElement(new Nvp("applicationVersion", applicationVersion));
		if ( osName != null )
			result.addElement(new Nvp("osName", osName));
		if ( osVersion != null )
			result.addElement(new Nvp("osVersion", osVersion));
		if ( machineIdentifier != null )
			result.addElement(new Nvp("machineIdentifier", machineIdentifier));
		if ( phoneNumber != null )
			result.addElement(new Nvp("phoneNumber", phoneNumber));
		if ( requestNewKeys != null )
			result.addElement(new Nvp("requestNewKeys", requestNewKeys));
		
		result.addElement(new Nvp("playerGuid", settings.getPlayerGuid()));
		// The token is taken here, so every returned list carries a distinct value even if the
		// list is later discarded.
		result.addElement(new Nvp("token", Integer.toString(getNextTokenAndInc())));
		
		return result;

	}
	
	Vector<Nvp> initiateSessionNvps(
			String applicationGuid,
			String applicationVersion)
	{
		final Vector<Nvp> result = new Vector<Nvp>();
		
		if ( applicationGuid != null )
			result.addElement(new Nvp("applicationGuid", applicationGuid));
		if ( applicationVersion != null )
			result.addElement(new Nvp("applicationVersion", applicationVersion));
		
		result.addElement(new Nvp("playerGuid", settings.getPlayerGuid()));
		result.addElement(new Nvp("token", Integer.toString(getNextTokenAndInc())));
		
		return result;

	}
	
	int getNextTokenAndInc()
	{
		return ++token;
	}

	Crypto getCrypto() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// A new Crypto is built on each call from the first key in settings, and the payment
		// variant below uses the second key.
		return new Crypto(Crypto.ALGORITHM.DESede, settings.getPk1());
	}

	Crypto getPaymentCrypto() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		return new Crypto(Crypto.ALGORITHM.DESede, settings.getPk2());
	}
	
	void setSessionGuid(String sg)
	{
		sessionGuid = sg;
	}
	
	String getSessionGuid()
	{
		return sessionGuid;
	}
}
