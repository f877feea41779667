/*
 * Holds shared constant values for the gateway client. These are single characters for assembling
 * query strings and name-value lines, header names and a content type, charset and digest
 * algorithm names, the HTTP method name, and parameter keys of gateway requests. Every member is a
 * public static final field, so code reads them directly and no state is held.
 */
package com.allavik.util;

public class Constants
{
	// Normal String constants
	public static final char CHAR_QUESTIONMARK = '?';
	/**
	 * Nvp.getDecodingDelimiter returns this character as the separator between name-value lines.
	 */
	public static final char CHAR_NEWLINE = '\n';
	public static final char CHAR_AMP = '&';
	/**
	 * Unlike the three char constants above, this separator is a String, so it can be concatenated
	 * or passed to split directly.
	 */
	public static final String CHAR_EQ = "=";

	// XML Headers
	public static final String CONTENT_TYPE = "Content-type";
	public static final String APPLICATION_XML = "applicationXml";
	public static final String DATE = "date";
	public static final String CONTENT_LENGTH = "Content-length";
	public static final String APPLICATION_OCTETSTREAM = "application/octet-stream";

	// Encoding and Hashing
	public static final String UTF_8 = "UTF-8";
	public static final String US_ASCII = "US-ASCII";
	public static final String SHA_256 = "SHA-256";

	// Keywords, HTTP
	public static final String POST = "POST";

	// Gateway Keywords
	public static final String RESOURCE = "resource";
	public static final String MIME_TYPE = "mimeType";
	public static final String GUID = "guid";
	public static final String SESSION_GUID = "sessionGuid";
	public static final String APPLICATION_VERSION = "applicationVersion";
	public static final String APPLICATION_GUID = "applicationGuid";
	public static final String CALL_GUID = "callGuid";
	public static final String PLATFORM = "platform";
	public static final String SERVICE = "service";
	public static final String HASH = "hash";
	public static final String ERROR_CODE = "errorCode";
	public static final String RESOURCE_GUID = "resourceGuid";
	public static final String PLAYER_GUID = "playerGuid";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String PASSWORD = "password";
	public static final String ERRORCODE_EQ = "errorCode=";
	public static final String ROAM_API_NAME = "roamApiName";
	public static final String TOKEN = "token";
}
