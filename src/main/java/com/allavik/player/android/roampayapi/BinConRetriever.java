/*
 * Sends one gateway call as an encrypted body and turns the replies back into name/value pairs.
 * The constructor sets the target as a query string of authority, method and guid. getMessage
 * appends a SHA-256 hash of the parameters, writes them as newline-separated name=value lines, and
 * encrypts the text with the supplied Crypto. onResponse decrypts a reply when a Crypto is
 * present, and the static getNvpsFromResponse splits decrypted text into pairs, Base64-decoding
 * values whose name starts with an underscore.
 */
package com.allavik.player.android.roampayapi;

import com.allavik.util.Crypto;
import com.allavik.util.GatewayMethods;
import com.allavik.util.Nvp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;

public class BinConRetriever extends NetworkRetriever
{

	private final GatewayMethods method;

	public static final String PHONE_NUMBER       = "phoneNumber";
	public static final String PLAYER_GUID        = "playerGuid";
	public static final String APPLICATION_GUID   = "applicationGuid";
	public static final String APPLICATION_VERSION= "applicationVersion";
	public static final String TOKEN              = "token";
	public static final String MACHINE_IDENTIFIER = "machineIdentifier";
	public static final String REQUEST_NEW_KEYS   = "requestNewKeys";
	public static final String OS_VERSION         = "osVersion";
    public static final String OS_NAME            = "osName";
    public static final String PLATFORM           = "platform";	
    public static final String ROAM_API_NAME      = "roamApiName";
	private static final String HASH              = "hash";
	public static final String CALL_GUID          = "callGuid";
	public static final String SESSION_GUID       = "sessionGuid";
	public static final String USER_LOGIN         = "userLogin";
	public static final String USER_PASSWORD      = "userPassword";
	public static final String RESOURCE_GUID      = "resourceGuid";
	public static final String IMAGE_URL          = "image_url";
	/**
	 * Names beginning with this prefix carry Base64 values: they are encoded on send for
	 * special-parameter methods, and decoded with the prefix stripped when replies are parsed.
	 */
	static final String CHAR_PARAMETER            = "_";
	
	private final List<Nvp> parameters;
	private final Crypto    crypto;
	private final int senderId;

	public BinConRetriever(int sId, GatewayMethods mthd, String authority, String guid, List<Nvp> params, NetworkResponseHandler nh,
			Crypto c) throws MalformedURLException
	{
		super(makeQueryString(authority, mthd, guid), nh);
		senderId = sId;
		method = mthd;
		parameters = params;
		crypto = c;
	}

	public Crypto getCrypto() { return crypto; }

	/**
	 * Returns the gateway's query string in the form
	 * authority?service=method&amp;guid=guid
	 * 
	 * @param authority
	 * @param method
	 * @param guid
	 * @return
	 */
	private static String makeQueryString(String authority, GatewayMethods method, String guid)
	{
		// With authority A, a method and guid G this yields A?service=M&guid=G, where M is the
		// method's toString text.
		return String.format("%s?service=%s&guid=%s", authority, method, guid);
	}

	int getSenderId()
	{
		return senderId;
	}

	@Override
	protected byte[] getMessage() throws IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException
	{
		final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(bOut);

		// The hash is appended to the caller's own list, so it is sent as the last pair, and
		// createNvpsHash skips its own entry when hashing.
		parameters.add(new Nvp("hash", createNvpsHash(parameters)));

		// With a null method nothing is written, so an empty body is encrypted.
		if ( method != null )
		{
			// When going to the payment gateway, certain parameters must be base64
			// encoded.
			if ( GatewayMethods.usesSpecialParameters(method) )
			{
				for (int i = 0; i < parameters.size(); i++)
				{
					final Nvp nvp = parameters.get(i);
					ps.print(nvp.getName());
					ps.print("=");
					Object val = nvp.getValue();

					// A byte array value is always Base64-encoded here, whatever its name, because
					// printing the array object would emit its reference text rather than its
					// contents.
					if ( shouldEncode(nvp.getName()) || val instanceof byte[] )
					{
						byte[] bytes = null;

						if ( val instanceof byte[] )
						{
							bytes = (byte[]) val;
						}
						else
						{
							bytes = val.toString().getBytes();
						}

						ps.print(new String(Base64.encodeBase64(bytes)));
					}
					else
					{
						ps.print(nvp.getValue());
					}
					// A newline separates the entries, with none after the last, which matches the
					// newline split in getNvpsFromResponse.
					if (i < parameters.size() - 1)
						ps.print("\n");
				}
			}
			else
			// Access to the gateway uses plain text keys and values.
			{
				for (int i = 0; i < parameters.size(); i++)
				{
					final Nvp nvp = parameters.get(i);
					ps.print(nvp.getName());
					ps.print("=");
					ps.print(nvp.getValue());
					if (i < parameters.size() - 1)
						ps.print("\n");
				}
			}
		}

		ps.flush();

		return crypto.encrypt(bOut.toByteArray());
	}

	@Override
	protected byte[] onResponse(byte[] data) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException
	{
		// Without a Crypto the reply bytes pass through unchanged.
		return crypto != null ? crypto.decrypt(data) : data;
	}

	/**
	 * Hook for subclasses: returning false for a name leaves that value out of the hash.
	 */
	protected boolean shouldHash(String name)
	{
		return true;
	}

	protected boolean shouldEncode(String name)
	{
		return name.startsWith(CHAR_PARAMETER);
	}

	/**
	 * Values are digested in list order with no separator, and names are not digested. The same
	 * values in the same order therefore give the same hash whatever their names. Byte arrays go
	 * in raw, and other values go in as their default-charset string bytes.
	 */
	public String createNvpsHash(List<Nvp> nvps) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");

		for (int i=0; i < nvps.size(); i++)
		{
			final Nvp nvp = nvps.get(i);
			if (!nvp.getName().equals("hash") && shouldHash(nvp.getName()))
			{
				byte[] bytes = null;
				Object val = nvp.getValue();

				if (val instanceof byte[])
				{
					bytes = (byte[]) val;
				}
				else
				{
					bytes = val.toString().getBytes();
				}

				/* No padding on the values */
	            md.update(bytes, 0, bytes.length);
			}
		}

		/* Base64 encode the result (with no line breaks) */
		return new String(Base64.encodeBase64(md.digest()));
	}

	/* Convert byte response to a list of Nvps */
	public static Vector<Nvp> getNvpsFromResponse(byte[] data)
	{
        /* Assumes list of String=String nvps delimited by \n */
		String[] results = new String(data).split("\n");

		/* Parse each String=String into Nvps and add it to the list */
		final Vector<Nvp> nvps = new Vector<Nvp>(results.length);
		// Each line is trimmed and split at its first '=', so a=b=c gives name a and value b=c,
		// and lines with no '=' are dropped.
		for (String str : results)
		{
			String name;
			String value;

			/* Strip whitespace from beginning and end of string */
			str = str.trim();
			/* Break the string into the name/value pairs */
			final int split = str.indexOf("=");
			if (split < 0)
			{
				continue;
			}
			int begin = 0;
			if (split + 1 < str.length()) {
   			    value = str.substring(split + 1, str.length());
			    /* Decode the value string */
		        if (str.startsWith(CHAR_PARAMETER))
		        {
		            // Setting begin to 1 strips the underscore prefix from the stored name.
		            begin = 1;
		            value = new String(Base64.decodeBase64(value.getBytes()));
		        }
			} else {
                // An empty value, as in _note=, becomes an empty string and is not Base64-decoded,
                // but the underscore is still removed from the name.
                value = "";
                /* Skip the delimiter char in the name */
                if (str.startsWith(CHAR_PARAMETER))
                {
                    begin = 1;
                }
			}
			/* Name without the leading delimiter char */
			name = str.substring(begin, split);
			
			/* Add the new Nvp */
			nvps.addElement(new Nvp(name, value));
		}

		return nvps;

	}

	@Override
	protected List getMessageList() throws IOException, IllegalBlockSizeException, InvalidKeyException,
			BadPaddingException, NoSuchAlgorithmException {
		return null;
	}
	
}
