/*
 * Turns integer protocol codes into the XML element names used in request and response frames, and
 * writes and reads those frames with the XmlPull API. A caller picks a code constant and passes it
 * with a value to one of the addTag helpers. The helper looks up the name through getKeysLabel and
 * emits one start tag, its text and the matching end tag on the serializer it was given, then
 * returns that serializer so calls can be chained. Responses go the other way through getParser,
 * which wraps a string in a pull parser for the caller to walk. The compile-time serverUsed
 * constant chooses the default endpoint, the display label and the log flag together, and
 * reverseSignature writes a Base64 image to external storage.
 */
package com.elvero.lib.v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.elvero.lib.v2.util.Base64;
import com.tallemex.tranair.TranAirSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Static holder for protocol codes and helpers; nothing here reads or writes instance state. The
 * codes inside each label switch must stay distinct, because Java rejects two case labels with the
 * same constant value, so adding a code that reuses a number already in getKeysLabel will not
 * compile.
 */
public class LibManager {
    
	public static final String EMPTY_STRING = "";
	public static final int NO_VALUE = 0;
	public static final String TAG = "DialCabLib";

	// Frame parameters
	protected final static int KEY_FRAME_EXCHANGE_CMD = 12;
	
	/**
	 * Together with KEY_FRAME_EXCHANGE_CMD just above, these are the first-level request kinds:
	 * getKeysLabel turns 10, 11 and 12 into skr, pkr and fet, and 20 into keys.
	 */
	protected final static int KEY_PUBLIC_KEY_REQUEST_CMD = 11;
	protected final static int KEY_SYMMETRIC_KEY_REQUEST_CMD = 10;
	protected final static int KEY_KEYS_CMD = 20;

	/**
	 * Codes 161 to 164 name the request wrapper and the key elements inside it. After lowercasing,
	 * 161 and 162 become sk and pk, the same names produced for KEY_FILE_SYMMETRIC_KEY_CMD and
	 * KEY_FILE_PUBLIC_KEY_CMD, so a reader that matches on tag name alone cannot tell which code
	 * produced the element.
	 */
	protected final static int KEY_REQUEST_CMD = 164;
	protected final static int KEY_SYMMETRIC_KEY_CMD = 161;
	protected final static int KEY_PUBLIC_KEY_CMD = 162;
	protected final static int KEY_TEMPORARY_SYMMETRIC_KEY_CMD = 163;
	/**
	 * Operation codes 21 to 55 and 60 to 87 name the action a frame carries, such as create, list,
	 * edit, info, activate or remove for each kind of account and device. Code 21 maps to skr, the
	 * same tag as KEY_SYMMETRIC_KEY_REQUEST_CMD.
	 */
	protected final static int KEY_REQUEST_DEVICE_ID_CMD = 21;
	protected final static int KEY_REQUEST_TERMINAL_ASSOCIATION_CMD = 22;
	protected final static int KEY_REQUEST_USER_AUTHENTICATION_CMD = 23;
	protected final static int KEY_REQUEST_ADMINISTRATOR_CREATE_CMD = 24;
	protected final static int KEY_REQUEST_ADMINISTRATOR_LIST_CMD = 25;
	protected final static int KEY_REQUEST_ADMINISTRATOR_EDIT_CMD = 26;
	protected final static int KEY_REQUEST_ADMINISTRATOR_INFO_CMD = 27;
	protected final static int KEY_REQUEST_AGENT_CREATE_CMD = 28;
	protected final static int KEY_REQUEST_AGENT_LIST_CMD = 29;
	protected final static int KEY_REQUEST_AGENT_EDIT_CMD = 30;
	protected final static int KEY_REQUEST_AGENT_INFO_CMD = 31;
	protected final static int KEY_REQUEST_AGENT_ACTIVATE_CMD = 32;
	protected final static int KEY_REQUEST_MERCHANT_CREATE_CMD = 33;
	protected final static int KEY_REQUEST_MERCHANT_SIGN_UP_CMD = 34;
	protected final static int KEY_REQUEST_MERCHANT_LIST_CMD = 35;
	protected final static int KEY_REQUEST_MERCHANT_EDIT_CMD = 36;
	protected final static int KEY_REQUEST_MERCHANT_INFO_CMD = 37;
	protected final static int KEY_REQUEST_MERCHANT_ACTIVATE_CMD = 38;
	protected final static int KEY_REQUEST_MERCHANT_USER_CREATE_CMD = 39;
	protected final static int KEY_REQUEST_MERCHANT_USER_LIST_CMD = 40;
	protected final static int KEY_REQUEST_MERCHANT_USER_EDIT_CMD = 41;
	protected final static int KEY_REQUEST_MERCHANT_USER_INFO_CMD = 42;
	protected final static int KEY_REQUEST_MERCHANT_USER_ACTIVATE_CMD = 43;
	protected final static int KEY_REQUEST_TERMINAL_CREATE_CMD = 44;
	protected final static int KEY_REQUEST_TERMINAL_LIST_CMD = 45;
	protected final static int KEY_REQUEST_TERMINAL_EDIT_CMD = 46;
	protected final static int KEY_REQUEST_TERMINAL_INFO_CMD = 47;
	protected final static int KEY_REQUEST_TERMINAL_ACTIVATE_CMD = 48;
	protected final static int KEY_REQUEST_TERMINAL_UPDATE_CMD = 49;
	protected final static int KEY_REQUEST_CARD_READER_CREATE_CMD = 50;
	protected final static int KEY_REQUEST_CARD_READER_LIST_CMD = 51;
	protected final static int KEY_REQUEST_CARD_READER_EDIT_CMD = 52;
	protected final static int KEY_REQUEST_CARD_READER_INFO_CMD = 53;
	protected final static int KEY_REQUEST_CARD_READER_ACTIVATE_CMD = 54;
	protected final static int KEY_REQUEST_CARD_READER_UPDATE_CMD = 55;
	protected final static int KEY_REQUEST_PROCESS_ORDER_CMD = 60;
	protected final static int KEY_REQUEST_PROCESS_TRANSACTION_CMD = 61;
	protected final static int KEY_REQUEST_SIGNATURE_UPLOAD_CMD = 62;
	protected final static int KEY_REQUEST_PROCESS_TRANSACTION_LIST_CMD = 63;
	protected final static int KEY_REQUEST_TRANSACTION_PAYMENT_TO_USER_CMD = 64;
	protected final static int KEY_REQUEST_EMAIL_NEW_CMD = 65;
	protected final static int KEY_REQUEST_PROCESS_TRANSACTION_INFO_CMD = 67;
	protected final static int KEY_REQUEST_TRANSACTION_REFUND_CMD = 68;
	/**
	 * The remove operations sit in a separate block, 80 to 86. Code 87 resets the session timer
	 * and is written as the tag resetsessiontimer.
	 */
	protected final static int KEY_REQUEST_ADMINISTRATOR_REMOVE_CMD = 80;
	protected final static int KEY_REQUEST_AGENT_REMOVE_CMD = 81;
	protected final static int KEY_REQUEST_MERCHANT_REMOVE_CMD = 82;
	protected final static int KEY_REQUEST_MERCHANT_USER_REMOVE_CMD = 83;
	protected final static int KEY_REQUEST_PROCESS_TRANSACTION_REMOVE_CMD = 84;
	protected final static int KEY_REQUEST_TERMINAL_REMOVE_CMD = 85;
	protected final static int KEY_REQUEST_CARD_READER_REMOVE_CMD = 86;
	protected final static int KEY_REQUEST_RESET_SESSION_TIMER_CMD = 87;

	/**
	 * Envelope codes for one exchange with the server. getKeysLabel gives req, serverresponse and
	 * sessiontimer for them.
	 */
	protected final static int KEY_SERVER_REQUEST_CMD = 170;
	protected final static int KEY_SERVER_RESPONSE_CMD = 171;
	protected final static int KEY_SESSION_TIMER_CMD = 172;
	
	/**
	 * Result fields read back after a request, from transactionidresponse at 140 to errorcode at
	 * 146.
	 */
	protected static final int KEY_RESPONSE_TRANSACTION_ID_CMD = 140;
	protected static final int KEY_RESPONSE_APPROVAL_CMD = 141;
	protected static final int KEY_RESPONSE_AMOUNT_CMD = 142;
	protected static final int KEY_RESPONSE_DUPLICATE_CMD = 143;
	protected static final int KEY_RESPONSE_RESULT_CMD = 144;
	protected final static int KEY_RESPONSE_ERROR_MESSAGE_CMD = 145;
	protected final static int KEY_RESPONSE_ERROR_CODE_CMD = 146;

	/**
	 * Identity fields sent with requests. 150 becomes hik, and 151 to 159 become names such as
	 * deviceserialnumber, versioncode or terminalid.
	 */
	protected final static int KEY_HASHED_INIT_KEY_CMD = 150;
	protected final static int KEY_DEVICE_SERIAL_NUMBER_CMD = 151;
	protected final static int KEY_APP_VERSION_NAME_CMD = 152;
	protected final static int KEY_APP_VERSION_CODE_CMD = 153;
	protected final static int KEY_ADMINISTRATOR_ID_CMD = 154;
	protected final static int KEY_AGENT_ID_CMD = 155;
	protected final static int KEY_MERCHANT_ID_CMD = 156;
	protected final static int KEY_MERCHANT_USER_ID_CMD = 157;
	protected final static int KEY_DEVICE_ID_CMD = 158;
	protected final static int KEY_TERMINAL_ID_CMD = 159;

	/**
	 * Login and profile fields for people and businesses, 180 to 195. These codes are also used by
	 * the account forms further down.
	 */
	protected final static int KEY_LOGIN_USER_CMD = 180;
	protected final static int KEY_LOGIN_USER_PHONE_CMD = 181;
	protected final static int KEY_PWD_USER_CMD = 182;
	protected final static int KEY_USER_ID_CMD = 183;
	protected final static int KEY_SUPER_USER_CMD = 184;
	protected final static int KEY_MERCHANT_DEACTIVATION_LEVEL_CMD = 185;
	protected final static int KEY_DBA_CMD = 186;
	protected final static int KEY_AGENT_DBA_CMD = 187;
	protected final static int KEY_MERCHANT_DBA_CMD = 188;
	protected final static int KEY_FIRST_NAME_CMD = 189;
	protected final static int KEY_LAST_NAME_CMD = 190;
	protected final static int KEY_PHONE_NUMBER_CMD = 191;
	protected final static int KEY_EMAIL_ADDRESS_CMD = 192;
	protected final static int KEY_PASSWORD_CMD = 193;
	protected final static int KEY_WEBSITE_CMD = 194;
	protected final static int KEY_ORDER_TRANSACTION_CMD = 195;

	/**
	 * Four receipt header lines and four footer lines, written as header1 to header4 and footer1
	 * to footer4.
	 */
	protected final static int KEY_RECEIPT_HEADER_1_CMD = 200;
	protected final static int KEY_RECEIPT_HEADER_2_CMD = 201;
	protected final static int KEY_RECEIPT_HEADER_3_CMD = 202;
	protected final static int KEY_RECEIPT_HEADER_4_CMD = 203;
	protected final static int KEY_RECEIPT_FOOTER_1_CMD = 204;
	protected final static int KEY_RECEIPT_FOOTER_2_CMD = 205;
	protected final static int KEY_RECEIPT_FOOTER_3_CMD = 206;
	protected final static int KEY_RECEIPT_FOOTER_4_CMD = 207;

	/**
	 * Transaction and card fields, 210 to 264. Code 212 maps to transactionstatus, which is also
	 * the tag for KEY_TRANSACTION_STATE_CMD (583).
	 */
	protected final static int KEY_DATE_CMD = 210;
	protected final static int KEY_TRANSACTION_TYPE_CMD = 211;
	protected final static int KEY_TRANSACTION_STATUS_CMD = 212;
	protected final static int KEY_CARD_READER_SERIAL_NUMBER_CMD = 213;
	protected final static int KEY_AMOUNT_CMD = 214;
	protected final static int KEY_TAX_CMD = 215;
	protected final static int KEY_GRATUITY_CMD = 216;
	protected final static int KEY_FEE_CMD = 217;
	protected final static int KEY_DISCOUNT_CMD = 218;
	protected final static int KEY_TOTAL_CMD = 219;
	protected final static int KEY_NON_ENCRYPTED_DATA_LENGTH_CMD = 220;
	protected final static int KEY_ENCRYPTED_DATA_CMD = 221;
	protected final static int KEY_KSN_CMD = 222;
	protected final static int KEY_TRANSACTION_DETAIL_CMD = 223;
	protected final static int KEY_CARD_HOLDER_NAME_CMD = 224;
	protected final static int KEY_CARD_NUMBER_CMD = 225;
	protected final static int KEY_CARD_EXPIRATION_DATE_CMD = 226;
	protected final static int KEY_CARD_ADDITIONAL_DATA_CMD = 227;
	protected final static int KEY_CARD_CVV_NUMBER_CMD = 228;
	protected final static int KEY_CARD_BILLING_ZIP_CODE_CMD = 229;
	protected final static int KEY_CARD_BILLING_ADDRESS_CMD = 230;
	/**
	 * getKeysLabel names these lat and lon. addTagCoord can write a double under either code, cut
	 * to at most eight characters.
	 */
	protected final static int KEY_LATITUDE_CMD = 231;
	protected final static int KEY_LONGITUDE_CMD = 232;
	protected final static int KEY_FORCED_CMD = 233;
	protected final static int KEY_PAYMENT_METHOD_CMD = 234;
	protected final static int KEY_APPROVAL_CMD = 235;
	protected final static int KEY_AUTHORIZATION_CMD = 236;
	protected final static int KEY_CARD_NUMBER_START_CMD = 237;
	protected final static int KEY_CARD_NUMBER_END_CMD = 238;
	protected final static int KEY_PAGE_NUMBER_CMD = 239;
	protected final static int KEY_REPORT_EMAIL_CMD = 240;
	protected final static int KEY_REPORT_FORMAT_CMD = 241;
	protected final static int KEY_TOTAL_PAGE_CMD = 242;
	protected final static int KEY_TOTAL_TRANSACTION_CMD = 243;
	protected final static int KEY_TOTAL_AMOUNT_CMD = 244;
	protected final static int KEY_TRANSACTION_PAYED_CMD = 245;
	protected final static int KEY_PAYMENT_ID_CMD = 246;
	protected final static int KEY_PAYMENT_DATE_CMD = 247;
	protected final static int KEY_BATCH_CMD = 248;
	protected final static int KEY_REFUND_CONFIRMED_DATE_CMD = 249;
	protected final static int KEY_REFUND_CONFIRMED_NAME_CMD = 250;
	protected final static int KEY_REFUND_AMOUNT_CMD = 251;
	protected final static int KEY_LAST_TRANSACTION_STATUS_CMD = 260;
	protected final static int KEY_TRANSACTION_STATUS_NAME_CMD = 261;
	protected final static int KEY_TRANSACTION_DATE_CMD = 262;
	protected final static int KEY_TRANSACTION_ID_CMD = 263;
	protected final static int KEY_SIGNATURE_CMD = 264;
	
	/**
	 * Amounts split into processed and authorized figures, plus the agent and merchant shares, 280
	 * to 293. Each maps to a name ending in Amount before lowercasing.
	 */
	protected final static int KEY_PROCESSED_CART_CMD = 280;
	protected final static int KEY_PROCESSED_TAX_CMD = 281;
	protected final static int KEY_PROCESSED_GRATUITY_CMD = 282;
	protected final static int KEY_PROCESSED_FEE_CMD = 283;
	protected final static int KEY_PROCESSED_DISCOUNT_CMD = 284;
	protected final static int KEY_PROCESSED_TOTAL_CMD = 285;
	protected final static int KEY_AUTHORIZED_CART_CMD = 286;
	protected final static int KEY_AUTHORIZED_TAX_CMD = 287;
	protected final static int KEY_AUTHORIZED_GRATUITY_CMD = 288;
	protected final static int KEY_AUTHORIZED_FEE_CMD = 289;
	protected final static int KEY_AUTHORIZED_DISCOUNT_CMD = 290;
	protected final static int KEY_AUTHORIZED_TOTAL_CMD = 291;
	protected final static int KEY_AGENT_AMOUNT_CMD = 292;
	protected final static int KEY_MERCHANT_AMOUNT_CMD = 293;

	// BIN lookup parameters
	protected final static int KEY_BIN_BIN_CMD = 300;
	/**
	 * These BIN codes appear only in getBINParameterLabel. Passed to getKeysLabel, they fall
	 * through every case and yield the empty string.
	 */
	protected final static int KEY_BIN_BRAND_CMD = 301;
	protected final static int KEY_BIN_SUBBRAND_CMD = 302;
	protected final static int KEY_BIN_COUNTRY_CODE_CMD = 303;
	protected final static int KEY_BIN_COUNTRY_NAME_CMD = 304;
	protected final static int KEY_BIN_BANK_CMD = 305;
	protected final static int KEY_BIN_CARD_TYPE_CMD = 306;
	protected final static int KEY_BIN_CARD_CATEGORY_CMD = 307;
	protected final static int KEY_BIN_LATITUDE_CMD = 308;
	protected final static int KEY_BIN_LONGITUDE_CMD = 309;
	protected final static int KEY_BIN_QUERY_TIME_CMD = 310;

	/**
	 * Wrapper codes for whole records, 400 to 405. They give the tags administrator, agent,
	 * merchant, merchantuser, terminal and cardreader.
	 */
	protected final static int KEY_ADMINISTRATOR_CMD = 400;
	protected final static int KEY_AGENT_CMD = 401;
	protected final static int KEY_MERCHANT_CMD = 402;
	protected final static int KEY_MERCHANT_USER_CMD = 403;
	protected final static int KEY_TERMINAL_CMD = 404;
	protected final static int KEY_CARD_READER_CMD = 405;


	/**
	 * Merchant application fields from 500 up: identity, postal address, bank account, the
	 * per-brand rate pairs, and signature and contract data. Each rate pair has a percentage code
	 * and an additional-amount code; the additional-amount code maps to a name ending in Cents.
	 */
	protected final static int KEY_TAX_ID_CMD = 500;
	protected final static int KEY_SSN_CMD = 501;
	protected final static int KEY_POSTAL_ADDRESS_CMD = 502;
	protected final static int KEY_APT_SUITE_CMD = 503;
	protected final static int KEY_CITY_CMD = 504;
	protected final static int KEY_ZIP_CODE_CMD = 505;
	protected final static int KEY_USA_STATE_CMD = 506;
	protected final static int KEY_ACCOUNT_NAME_CMD = 507;
	protected final static int KEY_ACCOUNT_TYPE_CMD = 508;
	protected final static int KEY_ACCOUNT_ROUTING_NUMBER_CMD = 509;
	protected final static int KEY_ACCOUNT_NUMBER_CMD = 510;
	protected final static int KEY_RATE_MONTHLY_PAYMENT_CMD = 511;
	protected final static int KEY_RATE_VISA_PERCENTAGE_CMD = 512;
	protected final static int KEY_RATE_VISA_ADDITIONAL_AMOUNT_CMD = 513;
	protected final static int KEY_RATE_MASTER_CARD_PERCENTAGE_CMD = 514;
	protected final static int KEY_RATE_MASTER_CARD_ADDITIONAL_AMOUNT_CMD = 515;
	protected final static int KEY_RATE_DISCOVER_PERCENTAGE_CMD = 516;
	protected final static int KEY_RATE_DISCOVER_ADDITIONAL_AMOUNT_CMD = 517;
	protected final static int KEY_RATE_DINER_PERCENTAGE_CMD = 518;
	protected final static int KEY_RATE_DINER_ADDITIONAL_AMOUNT_CMD = 519;
	protected final static int KEY_RATE_AMERICAN_EXPRESS_PERCENTAGE_CMD = 520;
	protected final static int KEY_RATE_AMERICAN_EXPRESS_ADDITIONAL_AMOUNT_CMD = 521;
	protected final static int KEY_RATE_JCB_PERCENTAGE_CMD = 522;
	protected final static int KEY_RATE_JCB_ADDITIONAL_AMOUNT_CMD = 523;
	protected final static int KEY_RATE_LOYALTY_CARD_PERCENTAGE_CMD = 524;
	protected final static int KEY_RATE_LOYALTY_CARD_ADDITIONAL_AMOUNT_CMD = 525;
	protected final static int KEY_RATE_KEYED_ENTRY_CARD_PERCENTAGE_CMD = 526;
	protected final static int KEY_RATE_KEYED_ENTRY_CARD_ADDITIONAL_AMOUNT_CMD = 527;
	protected final static int KEY_RATE_CHARGE_BACK_CMD = 528;
	protected final static int KEY_MERCHANT_CATEGORY_CMD = 529;
	protected final static int KEY_MERCHANT_TYPE_CMD = 530;
	protected final static int KEY_MERCHANT_CODE_CMD = 531;
	protected final static int KEY_SIGNATURE_PERSONAL_GUARANTEE_CMD = 532;
	protected final static int KEY_SIGNATURE_AUTHORIZATION_CMD = 533;
	protected final static int KEY_CONTRACT_DATE_CMD = 534;
	protected final static int KEY_CONTRACT_ADVISOR_CMD = 535;
	
	/**
	 * Acceptance, activation, terminal type and USAT fields, 536 to 544.
	 */
	protected final static int KEY_ACCEPTANCE_USER_NAME_CMD = 536;
	protected final static int KEY_ACCEPTANCE_DATE_CMD = 537;
	protected final static int KEY_ACTIVE_CMD = 538;
	protected final static int KEY_DEACTIVATION_LEVEL_CMD = 539;
	protected final static int KEY_TERMINAL_TYPE_CMD = 540;
	protected final static int KEY_USAT_RESULT_CMD = 541;
	protected final static int KEY_USAT_LOGIN_CMD = 542;
	protected final static int KEY_USAT_PASSWORD_CMD = 543;
	protected final static int KEY_USAT_UPDATE_CMD = 544;

	/**
	 * Outgoing e-mail fields, 545 to 554, including a file name, MIME type and content for one
	 * attachment.
	 */
	protected final static int KEY_EMAIL_FROM_CMD = 545;
	protected final static int KEY_EMAIL_TO_CMD = 546;
	protected final static int KEY_EMAIL_CC_CMD = 547;
	protected final static int KEY_EMAIL_BCC_CMD = 548;
	protected final static int KEY_EMAIL_SUBJECT_CMD = 549;
	protected final static int KEY_EMAIL_BODY_CMD = 550;
	protected final static int KEY_EMAIL_FILE_NAME_CMD = 551;
	protected final static int KEY_EMAIL_FILE_MIME_CMD = 552;
	protected final static int KEY_EMAIL_FILE_CONTENT_CMD = 553;
	protected final static int KEY_EMAIL_ID_CMD = 554;
	
	/**
	 * Card details on file for an account, 555 to 560, with the expiry month and year held in
	 * separate fields.
	 */
	protected final static int KEY_ACCOUNT_CARD_HOLDER_NAME_CMD = 555;
	protected final static int KEY_ACCOUNT_CARD_NUMBER_CMD = 556;
	protected final static int KEY_ACCOUNT_CARD_EXPIRATION_MONTH_CMD = 557;
	protected final static int KEY_ACCOUNT_CARD_EXPIRATION_YEAR_CMD = 558;
	protected final static int KEY_ACCOUNT_CARD_CVV_CMD = 559;
	protected final static int KEY_ACCOUNT_CARD_BILLING_ZIP_CODE_CMD = 560;
	
	/**
	 * Codes 580 to 584 cover first association and the transaction state list. 581 and 582 are
	 * written as transactionstatelist and transactionstate, while 583 and 584 are written as
	 * transactionstatus and transactionstatusdate.
	 */
	protected final static int KEY_FIRST_ASSOCIATION_CMD = 580;
	protected final static int KEY_PROCESS_TRANSACTION_STATE_LIST_CMD = 581;
	protected final static int KEY_PROCESS_TRANSACTION_STATE_CMD = 582;
	protected final static int KEY_TRANSACTION_STATE_CMD = 583;
	protected final static int KEY_TRANSACTION_STATE_DATE_CMD = 584;
	
	/**
	 * A general identifier code, kept far above the other ranges; getKeysLabel turns it into id.
	 */
	protected final static int KEY_ID_CMD = 2000;
	
	// Files parameters
	protected final static int KEY_FILE_KEYS_CMD = 1500;
	/**
	 * Codes 1500 to 1511 name entries of stored data rather than request fields. Their labels are
	 * already lower case, such as sk, pk and rf, and 1500 gives keys, the same label as
	 * KEY_KEYS_CMD (20).
	 */
	protected final static int KEY_FILE_SYMMETRIC_KEY_CMD = 1501;
	protected final static int KEY_FILE_PUBLIC_KEY_CMD = 1502;
	protected final static int KEY_FILE_RENEWAL_KEY_CMD = 1503;
	protected final static int KEY_FILE_TERMINAL_CMD = 1504;
	protected final static int KEY_FILE_DEVICE_SERIAL_NUMBER_CMD = 1505;
	protected final static int KEY_FILE_AGENT_ID_CMD = 1506;
	protected final static int KEY_FILE_AGENT_DBA_CMD = 1507;
	protected final static int KEY_FILE_MERCHANT_ID_CMD = 1508;
	protected final static int KEY_FILE_MERCHANT_DBA_CMD = 1509;
	protected final static int KEY_FILE_DEVICE_ID_CMD = 1510;
	protected final static int KEY_FILE_TERMINAL_ID_CMD = 1511;
	
	// Server parameters
	public final static int SERVER_LOCAL = 1;
	/**
	 * Selectors for serverUsed. Their values 1, 2 and 3 are the same literals used as case labels
	 * in getServerURLDefault.
	 */
	public final static int SERVER_DEMO = 2;
	public final static int SERVER_PROD = 3;
	
	/**
	 * Because this is a final compile-time constant, it fixes the branch taken in
	 * getServerURLDefault, getServerTypeLabel and isShowLog. With SERVER_PROD (3) they give the
	 * third URL, an empty label and false; changing it here switches all three at once.
	 */
	private final static int serverUsed = SERVER_PROD;
	
	/**
	 * Codes 130 to 132 are understood only by getParameterLabel. Codes 1 to 3 do not appear in any
	 * label switch in this class.
	 */
	protected final static int SERVER_SYMMETRIC_KEY_REQUEST_PARAM_CMD = 130;
	protected final static int SERVER_PUBLIC_KEY_REQUEST_PARAM_CMD = 131;
	protected final static int SERVER_FRAME_EXCHANGE_PARAM_CMD = 132;
	protected final static int SERVER_SYMMETRIC_KEY_REQUEST_CMD = 1;
	protected final static int SERVER_PUBLIC_KEY_REQUEST_CMD = 2;
	protected final static int SERVER_FRAME_EXCHANGE_CMD = 3;
	
	/**
	 * Kept as a long so that arithmetic with it runs in 64 bits. Two weeks, 1,209,600,000, still
	 * fits in an int, but four weeks, 2,419,200,000, is already past 2,147,483,647.
	 */
	protected final static long ONE_WEEK = 604800000L; //1000 * 60 * 60 * 24 * 7;
	/**
	 * These two codes are known only to getUSATParameterLabel, which maps 270 to K3DIAL and 271 to
	 * K3MT. They are not cases in getKeysLabel, so passing them there yields the empty string.
	 */
	protected final static int CARD_READER_MAGTEK_ENCRYPTED_CMD = 271;
	protected final static int TERMINAL_ID_CMD = 270;
	
	/**
	 * Chooses a default URL by serverUsed, passes it to TranAirSettings.getEndpoint and returns
	 * whatever that call gives back. The case labels are the plain numbers 1, 2 and 3, matching
	 * SERVER_LOCAL, SERVER_DEMO and SERVER_PROD. Any other value leaves the result as the empty
	 * string, and TranAirSettings is not called.
	 */
	protected static String getServerURLDefault() {
		String urlServer = "";
		switch (serverUsed) {
	         case 1:
	         	urlServer = TranAirSettings.getEndpoint("http://203.0.113.1:8080/Process/Process");
	            break;
	         case 2:
	         	urlServer = TranAirSettings.getEndpoint("http://203.0.113.2:8080/Process/Process"); 
	            break;
	         case 3:
	        	urlServer = TranAirSettings.getEndpoint("http://backend.example:8080/Process/Process");
	            break;
		}
		return urlServer;
	}
	
	/**
	 * Returns a suffix with a leading space so it can be appended straight to a title: SERVER_DEMO
	 * gives " Demo". Production and any unknown value give the empty string, so nothing is
	 * appended.
	 */
	public static String getServerTypeLabel() {
		String serverTypeLabel = "";
		switch (serverUsed) {
	         case LibManager.SERVER_LOCAL:
	         	serverTypeLabel = " Local";
	            break;
	         case LibManager.SERVER_DEMO:
	         	serverTypeLabel = " Demo";
	            break;
	         case LibManager.SERVER_PROD:
	        	serverTypeLabel = "";
	            break;
		}
		return serverTypeLabel;
	}
	
	/**
	 * Returns true for local and demo and false for production; a value outside the three cases
	 * keeps the initial false.
	 */
	public static boolean isShowLog() {
		boolean showLog = false;
		switch (serverUsed) {
	         case LibManager.SERVER_LOCAL:
	        	showLog = true;
	            break;
	         case LibManager.SERVER_DEMO:
		        showLog = true;
	            break;
	         case LibManager.SERVER_PROD:
	     		showLog = false;
	            break;
		}
		return showLog;
	}
	
	/**
	 * The library's preference store name. It must differ from getSharedPreferencesNameTerminal so
	 * the two sets of values are kept in separate stores.
	 */
	public static String getSharedPreferencesName() {
		return "com.elvero.lib.v2";
	}
	
	public static String getSharedPreferencesNameTerminal() {
		return "com.elvero.lib.terminal.v2";
	}
	
	/**
	 * 1 * 60 * 1000 = 60,000, which is one minute when read as milliseconds.
	 */
	protected static int getServerTimeOut() {
		return 1 * 60 * 1000;
	}
	
	/**
	 * Builds a non-namespace-aware pull parser positioned at the start of response; the caller
	 * then drives it with next() or nextTag(). response must not be null: getBytes() is called on
	 * it outside the try, so a null throws NullPointerException to the caller.
	 */
	protected static XmlPullParser getParser(String response) {
		XmlPullParser parser = null;
		XmlPullParserFactory parserFactory;
		try {
			parserFactory = XmlPullParserFactory.newInstance();
			// If the factory or newPullParser throws XmlPullParserException, the catch below only
			// prints it and the method returns null, so callers must check the result.
			parser = parserFactory.newPullParser();
			// getBytes() encodes with the platform default charset. The null encoding passed to
			// setInput then lets the parser work out the encoding from the bytes and any XML
			// declaration.
			InputStream in_s = new ByteArrayInputStream(response.getBytes());
			// With namespace processing off, getName() returns tag names exactly as written,
			// including any prefix. Comparisons against getKeysLabel output therefore see the
			// plain lower-case names.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					  parser.setInput(in_s, null);
					  // Closing a ByteArrayInputStream has no effect, so the parser can still read
					  // the stream after this call.
					  in_s.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}					 
		// When setInput fails, the parser is still returned, but without any input set.
		return parser;
    }

	/**
	 * Writes <name>value</name>, where name is getKeysLabel(cmd), and returns the same serializer.
	 * value must not be null, because the contains check dereferences it before anything is
	 * written. The serializer must already have an output set, as XmlSerializer requires before
	 * startTag.
	 */
	protected static XmlSerializer addTag(XmlSerializer serializer, int cmd, String value) {
		if (value.contains("&")) {
			value.replaceAll("&","&amp;");
		}
		if (value.contains("<")) {
			value.replaceAll("<","&lt;");
		}
		if (value.contains(">")) {
			value.replaceAll(">","&gt;");
		}
		if (value.contains("\'")) {
			value.replaceAll("\'","&apos;");
		}
		if (value.contains("\"")) {
			value.replaceAll("\"","&quot;");
		}

		// Errors are printed and swallowed, so the caller receives the serializer either way. If
		// text or endTag throws after startTag has succeeded, the element is left open on the
		// serializer.
		try {
			// getKeysLabel is called once for the start tag and once for the end tag. It returns
			// the same string both times, so the pair always matches.
			serializer.startTag(null, getKeysLabel(cmd));
			serializer.text(value);
			serializer.endTag(null, getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;	
	}
	
	/**
	 * Writes a coordinate as text no longer than eight characters. The value is cut off, not
	 * rounded, and any minus sign and the decimal point count toward the eight.
	 */
	protected static XmlSerializer addTagCoord(XmlSerializer serializer, int cmd, double value) {
		try {
			serializer.startTag(null, getKeysLabel(cmd));
			// String.valueOf gives the shortest decimal form of the double. Examples: 48.8566123
			// gives 48.8566123 and is cut to 48.85661; -122.4194155 is cut to -122.419; 12.5 stays
			// 12.5; and 1.0E-5, at six characters, stays in scientific notation.
			String data = String.valueOf(value);
			if (data.length() > 8) {
				data = data.substring(0,8);
			}
			serializer.text(data);
			serializer.endTag(null, getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;	
	}

	/**
	 * Writes the int in plain decimal form, with a leading minus sign for negatives, under the tag
	 * for cmd.
	 */
	protected static XmlSerializer addTag(XmlSerializer serializer, int cmd, int value) {
		try {
			serializer.startTag(null, getKeysLabel(cmd));
			serializer.text(String.valueOf(value));
			serializer.endTag(null, getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;	
	}

	/**
	 * Encodes the flag as 1 or 0. Use addTagBooleanLabel instead where the receiver expects the
	 * words true and false.
	 */
	protected static XmlSerializer addTag(XmlSerializer serializer, int cmd, boolean value) {
		try {
			serializer.startTag(null, getKeysLabel(cmd));
			serializer.text(value?"1":"0");
			serializer.endTag(null, getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;	
	}

	/**
	 * Writes true or false as words, from String.valueOf(boolean).
	 */
	protected static XmlSerializer addTagBooleanLabel(XmlSerializer serializer, int cmd, boolean value) {
		try {
			serializer.startTag(null, getKeysLabel(cmd));
			serializer.text(String.valueOf(value));
			serializer.endTag(null, getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;	
	}

	/**
	 * Writes the long as whatever LibEntryControl.parseDate returns for it, rather than as a
	 * number; compare the long overload of addTag below.
	 */
	protected static XmlSerializer addTagDate(XmlSerializer serializer, int cmd, long value) {
		try {
			serializer.startTag(null, getKeysLabel(cmd));
			serializer.text(LibEntryControl.parseDate(value));
			serializer.endTag(null, getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;	
	}

	/**
	 * Writes the long as plain decimal digits, with no date formatting; compare addTagDate above.
	 */
	protected static XmlSerializer addTag(XmlSerializer serializer, int cmd, long value) {
		try {
			serializer.startTag(null, getKeysLabel(cmd));
			serializer.text(String.valueOf(value));
			serializer.endTag(null, getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;	
	}

	/**
	 * Decodes a Base64 image and stores it as PNG under a fixed name in a folder on external
	 * storage, replacing any earlier file. Every failure is printed and swallowed, so the caller
	 * cannot tell whether the file was written.
	 */
	protected static void reverseSignature(String signatureToReverse) {
		byte[] sign = Base64.decode(signatureToReverse);
		// BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image. The
		// compress call below then throws NullPointerException, which the general catch prints.
		Bitmap bitmap = BitmapFactory.decodeByteArray(sign, 0, sign.length);
		
		String extr = Environment.getExternalStorageDirectory().toString();
		File mFolder = new File(extr + File.separator + "Yogii");
		if(!mFolder.exists()){
			// mkdir creates only this last folder level. If it fails, the FileOutputStream below
			// throws FileNotFoundException, which the first catch handles.
			mFolder.mkdir();
		}

		String s = "signature.png";

		// The file name is fixed, so each call overwrites the previous signature file.
		File f = new File(mFolder.getAbsolutePath(), s);
        
	    FileOutputStream fos = null;
	    try{
			fos = new FileOutputStream(f);
			// PNG is lossless, so Android ignores the quality argument of 70 for this format.
			bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
			fos.flush();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The stream is closed in finally, so it is released on both the success and the
			// failure paths, provided it was opened.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}		
	
	/**
	 * Maps the three server parameter codes (130 to 132) to their names with the V2 suffix,
	 * keeping their mixed case. Any other code returns the empty string.
	 */
	protected static String getParameterLabel(int keyCmd) {
    	String key = "";
        switch (keyCmd) {
	         case LibManager.SERVER_SYMMETRIC_KEY_REQUEST_PARAM_CMD:
	        	 key = "initializationV2";
	            break;
	         case LibManager.SERVER_PUBLIC_KEY_REQUEST_PARAM_CMD:
	        	 key = "keyExchangeV2";
	            break;
	         case LibManager.SERVER_FRAME_EXCHANGE_PARAM_CMD:
	        	 key = "frameExchangeV2";
	            break;
		}
    	return key;
    }
	
	/**
	 * Maps code 270 to K3DIAL and 271 to K3MT, keeping the case as written. Every other code gives
	 * the empty string.
	 */
	protected static String getUSATParameterLabel(int keyCmd) {
    	String key = "";
        switch (keyCmd) {
	         case LibManager.TERMINAL_ID_CMD:
	        	 key = "K3DIAL";
	            break;
	         case LibManager.CARD_READER_MAGTEK_ENCRYPTED_CMD:
	        	 key = "K3MT";
	            break;
		}
    	return key;
    }
	
	/**
	 * Maps the BIN lookup codes 300 to 310 to their field names, keeping mixed case, such as Bin
	 * or CountryCode. Unlike getKeysLabel, this method does not lowercase its results, so callers
	 * must compare with the exact case.
	 */
	protected static String getBINParameterLabel(int keyCmd) {
    	String key = "";
        switch (keyCmd) {
	         case LibManager.KEY_BIN_BIN_CMD:
	        	 key = "Bin";
	            break;
	         case LibManager.KEY_BIN_BRAND_CMD:
	        	 key = "Brand";
	            break;
	         case LibManager.KEY_BIN_SUBBRAND_CMD:
	        	 key = "SubBrand";
	            break;
	         case LibManager.KEY_BIN_COUNTRY_CODE_CMD:
	        	 key = "CountryCode";
	            break;
	         case LibManager.KEY_BIN_COUNTRY_NAME_CMD:
	        	 key = "CountryName";
	            break;
	         case LibManager.KEY_BIN_BANK_CMD:
	        	 key = "Bank";
	            break;
	         case LibManager.KEY_BIN_CARD_TYPE_CMD:
	        	 key = "CardType";
	            break;
	         case LibManager.KEY_BIN_CARD_CATEGORY_CMD:
	        	 key = "CardCategory";
	            break;
	         case LibManager.KEY_BIN_LATITUDE_CMD:
	        	 key = "Latitude";
	            break;
	         case LibManager.KEY_BIN_LONGITUDE_CMD:
	        	 key = "Longitude";
	            break;
	         case LibManager.KEY_BIN_QUERY_TIME_CMD:
	        	 key = "QueryTime";
	            break;
		}
    	return key;
    }

	/**
	 * Maps a code to the XML element name used for it, always lower-cased on return; an unknown
	 * code gives the empty string. The name is not unique to one code: the pairs 10 and 21, 20 and
	 * 1500, 161 and 1501, 162 and 1502, and 212 and 583 each share a tag.
	 */
	protected static String getKeysLabel(int keyCmd) {
    	String key = "";
        switch (keyCmd) {
	         case LibManager.KEY_SYMMETRIC_KEY_REQUEST_CMD:
	            key = "SKR";
	            break;
	         case LibManager.KEY_PUBLIC_KEY_REQUEST_CMD:
	        	key = "PKR";
	            break;
	         case LibManager.KEY_FRAME_EXCHANGE_CMD:
	        	key = "FET";
	            break;
	         case LibManager.KEY_REQUEST_CMD:
	            key = "Request";
	            break;
	         case LibManager.KEY_SYMMETRIC_KEY_CMD:
	            key = "SK";
	            break;
	         case LibManager.KEY_TEMPORARY_SYMMETRIC_KEY_CMD:
	        	key = "TSK";
	            break;
	         case LibManager.KEY_PUBLIC_KEY_CMD:
	        	key = "PK";
	            break;
	         case LibManager.KEY_KEYS_CMD:
	        	key = "keys";
	            break;
	         // This code returns the same name as KEY_SYMMETRIC_KEY_REQUEST_CMD above, so the two
	         // are written as the same element.
	         case LibManager.KEY_REQUEST_DEVICE_ID_CMD:
	        	key = "SKR";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_ASSOCIATION_CMD:
	        	key = "TerminalAssociate";
	            break;
	         case LibManager.KEY_REQUEST_USER_AUTHENTICATION_CMD:
	        	key = "UserAuth";
	            break;
	         case LibManager.KEY_REQUEST_ADMINISTRATOR_CREATE_CMD:
	        	key = "AdministratorNew";
	            break;
	         case LibManager.KEY_REQUEST_ADMINISTRATOR_LIST_CMD:
	        	key = "AdministratorList";
	            break;
	         case LibManager.KEY_REQUEST_ADMINISTRATOR_EDIT_CMD:
	        	key = "AdministratorEdit";
	            break;
	         case LibManager.KEY_REQUEST_ADMINISTRATOR_INFO_CMD:
	        	key = "AdministratorInfo";
	            break;
	         case LibManager.KEY_REQUEST_AGENT_CREATE_CMD:
	        	key = "AgentNew";
	            break;
	         case LibManager.KEY_REQUEST_AGENT_LIST_CMD:
	        	key = "AgentList";
	            break;
	         case LibManager.KEY_REQUEST_AGENT_EDIT_CMD:
	        	key = "AgentEdit";
	            break;
	         case LibManager.KEY_REQUEST_AGENT_INFO_CMD:
	        	key = "AgentInfo";
	            break;
	         case LibManager.KEY_REQUEST_AGENT_ACTIVATE_CMD:
	        	key = "AgentAct";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_CREATE_CMD:
	        	key = "MerchantNew";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_SIGN_UP_CMD:
	        	key = "MerchantSignUp";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_LIST_CMD:
	        	key = "MerchantList";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_EDIT_CMD:
	        	key = "MerchantEdit";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_INFO_CMD:
	        	key = "MerchantInfo";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_ACTIVATE_CMD:
	        	key = "MerchantAct";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_USER_CREATE_CMD:
	        	key = "MerchantUserNew";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_USER_LIST_CMD:
	        	key = "MerchantUserList";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_USER_EDIT_CMD:
	        	key = "MerchantUserEdit";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_USER_INFO_CMD:
	        	key = "MerchantUserInfo";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_USER_ACTIVATE_CMD:
	        	key = "MerchantUserAct";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_CREATE_CMD:
	        	key = "TerminalNew";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_LIST_CMD:
	        	key = "TerminalList";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_EDIT_CMD:
	        	key = "TerminalEdit";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_INFO_CMD:
	        	key = "TerminalInfo";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_ACTIVATE_CMD:
	        	key = "TerminalAct";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_UPDATE_CMD:
	        	key = "TerminalUpd";
	            break;
	         case LibManager.KEY_REQUEST_CARD_READER_CREATE_CMD:
	        	key = "CardReaderNew";
	            break;
	         case LibManager.KEY_REQUEST_CARD_READER_LIST_CMD:
	        	key = "CardReaderList";
	            break;
	         case LibManager.KEY_REQUEST_CARD_READER_EDIT_CMD:
	        	key = "CardReaderEdit";
	            break;
	         case LibManager.KEY_REQUEST_CARD_READER_INFO_CMD:
	        	key = "CardReaderInfo";
	            break;
	         case LibManager.KEY_REQUEST_CARD_READER_ACTIVATE_CMD:
	        	key = "CardReaderAct";
	            break;
	         case LibManager.KEY_REQUEST_CARD_READER_UPDATE_CMD:
	        	key = "CardReaderUpd";
	            break;
	         case LibManager.KEY_REQUEST_PROCESS_ORDER_CMD:
	        	key = "ProcessOrder";
	            break;
	         case LibManager.KEY_REQUEST_PROCESS_TRANSACTION_CMD:
	        	key = "ProcessTransaction";
	            break;
	         case LibManager.KEY_REQUEST_SIGNATURE_UPLOAD_CMD:
	        	key = "SignatureUpl";
	            break;
	         case LibManager.KEY_REQUEST_TRANSACTION_PAYMENT_TO_USER_CMD:
	        	key = "TransactionPayment";
	            break;
	         case LibManager.KEY_REQUEST_PROCESS_TRANSACTION_LIST_CMD:
	        	key = "ProcessTransactionList";
	            break;
	         case LibManager.KEY_REQUEST_EMAIL_NEW_CMD:
	        	key = "EmailNew";
	            break;
	         case LibManager.KEY_REQUEST_PROCESS_TRANSACTION_INFO_CMD:
	        	key = "ProcessTransactionInfo";
	            break;
	         case LibManager.KEY_REQUEST_TRANSACTION_REFUND_CMD:
	        	key = "ProcessTransactionRefund";
	            break;
	         case LibManager.KEY_REQUEST_ADMINISTRATOR_REMOVE_CMD:
	        	key = "AdministratorRemove";
	            break;
	         case LibManager.KEY_REQUEST_AGENT_REMOVE_CMD:
	        	key = "AgentRemove";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_REMOVE_CMD:
	        	key = "MerchantRemove";
	            break;
	         case LibManager.KEY_REQUEST_MERCHANT_USER_REMOVE_CMD:
	        	key = "MerchantUserRemove";
	            break;
	         case LibManager.KEY_REQUEST_TERMINAL_REMOVE_CMD:
	        	key = "TerminalRemove";
	            break;
	         case LibManager.KEY_REQUEST_CARD_READER_REMOVE_CMD:
	        	key = "CardReaderRemove";
	            break;
	         
	         case LibManager.KEY_PROCESS_TRANSACTION_STATE_LIST_CMD:
	        	key = "TransactionStateList";
	            break;
	         case LibManager.KEY_PROCESS_TRANSACTION_STATE_CMD:
	        	key = "TransactionState";
	            break;
	         // Both this code (583) and KEY_TRANSACTION_STATUS_CMD (212) produce
	         // transactionstatus, so a parser matching on tag name reads them as one field.
	         case LibManager.KEY_TRANSACTION_STATE_CMD:
	        	key = "TransactionStatus";
	            break;
	         case LibManager.KEY_TRANSACTION_STATE_DATE_CMD:
	        	key = "TransactionStatusDate";
	            break;
	            
	         case LibManager.KEY_REQUEST_RESET_SESSION_TIMER_CMD:
	        	key = "ResetSessionTimer";
	            break;
	         
	         // This is the short envelope tag req, which is distinct from the request tag that
	         // KEY_REQUEST_CMD (164) produces.
	         case LibManager.KEY_SERVER_REQUEST_CMD:
	        	 key = "Req";
		            break;
	         case LibManager.KEY_SERVER_RESPONSE_CMD:
	        	 key = "ServerResponse";
		            break;
	         case LibManager.KEY_SESSION_TIMER_CMD:
	        	 key = "SessionTimer";
		            break;
	         
	         
	         case LibManager.KEY_RESPONSE_TRANSACTION_ID_CMD:
	        	key = "TransactionIdResponse";
	            break;
	         case LibManager.KEY_RESPONSE_APPROVAL_CMD:
	        	key = "ApprovalResponse";
	            break;
	         case LibManager.KEY_RESPONSE_AMOUNT_CMD:
	        	key = "AmountResponse";
	            break;
	         case LibManager.KEY_RESPONSE_DUPLICATE_CMD:
	        	key = "DuplicateResponse";
	            break;
	         case LibManager.KEY_RESPONSE_RESULT_CMD:
	        	key = "ResultResponse";
	            break;
	         case LibManager.KEY_RESPONSE_ERROR_MESSAGE_CMD:
	        	key = "ErrorMessage";
	            break;
	         case LibManager.KEY_RESPONSE_ERROR_CODE_CMD:
	        	key = "ErrorCode";
	            break;
	            
	         case LibManager.KEY_HASHED_INIT_KEY_CMD:
	        	key = "HIK";
	            break;
	         case LibManager.KEY_DEVICE_SERIAL_NUMBER_CMD:
	        	key = "DeviceSerialNumber";
	            break;
	         case LibManager.KEY_APP_VERSION_NAME_CMD:
	        	key = "VersionName";
	            break;
	         case LibManager.KEY_APP_VERSION_CODE_CMD:
	        	key = "VersionCode";
	            break;
	         case LibManager.KEY_ADMINISTRATOR_ID_CMD:
	        	key = "AdministratorId";
	            break;
	         case LibManager.KEY_AGENT_ID_CMD:
	        	key = "AgentId";
	            break;
	         case LibManager.KEY_MERCHANT_ID_CMD:
	        	key = "MerchantId";
	            break;
	         case LibManager.KEY_MERCHANT_USER_ID_CMD:
	        	key = "MerchantUserId";
	            break;
	         case LibManager.KEY_DEVICE_ID_CMD:
	        	key = "DeviceId";
	            break;
	         case LibManager.KEY_TERMINAL_ID_CMD:
	        	 key = "TerminalId";
		            break;
	        
	         
	         case LibManager.KEY_AUTHORIZED_CART_CMD:
	        	key = "AuthorizedCartAmount";
	            break;
	         case LibManager.KEY_AUTHORIZED_TAX_CMD:
	        	key = "AuthorizedTaxAmount";
	            break;
	         case LibManager.KEY_AUTHORIZED_GRATUITY_CMD:
	        	key = "AuthorizedGratuityAmount";
	            break;
	         case LibManager.KEY_AUTHORIZED_FEE_CMD:
	        	key = "AuthorizedFeeAmount";
	            break;
	         case LibManager.KEY_AUTHORIZED_DISCOUNT_CMD:
	        	key = "AuthorizedDiscountAmount";
	            break;   
	         case LibManager.KEY_AUTHORIZED_TOTAL_CMD:
	        	key = "AuthorizedTotalAmount";
	            break;   
	         case LibManager.KEY_PROCESSED_CART_CMD:
	        	key = "ProcessedCartAmount";
	            break;
	         case LibManager.KEY_PROCESSED_TAX_CMD:
	        	key = "ProcessedTaxAmount";
	            break;
	         case LibManager.KEY_PROCESSED_GRATUITY_CMD:
	        	key = "ProcessedGratuityAmount";
	            break;
	         case LibManager.KEY_PROCESSED_FEE_CMD:
	        	key = "ProcessedFeeAmount";
	            break;
	         case LibManager.KEY_PROCESSED_DISCOUNT_CMD:
	        	key = "ProcessedDiscountAmount";
	            break;   
	         case LibManager.KEY_PROCESSED_TOTAL_CMD:
	        	key = "ProcessedTotalAmount";
	            break;   
	         case LibManager.KEY_AGENT_AMOUNT_CMD:
	        	key = "AgentAmount";
	            break;
	         case LibManager.KEY_MERCHANT_AMOUNT_CMD:
	        	key = "MerchantAmount";
	            break;
	         case LibManager.KEY_REQUEST_PROCESS_TRANSACTION_REMOVE_CMD:
	        	key = "ProcessTransactionRemove";
	            break;
	         
	            
	         case LibManager.KEY_ADMINISTRATOR_CMD:
	        	 key = "Administrator";
		        	break;
	         case LibManager.KEY_AGENT_CMD:
	        	 key = "Agent";
		        	break;
	         case LibManager.KEY_MERCHANT_CMD:
	        	 key = "Merchant";
		        	break;
	         case LibManager.KEY_MERCHANT_USER_CMD:
	        	 key = "MerchantUser";
		        	break;
	         case LibManager.KEY_TERMINAL_CMD:
	        	 key = "Terminal";
		        	break;
	         case LibManager.KEY_CARD_READER_CMD:
	        	 key = "CardReader";
		        	break;
	         case LibManager.KEY_LOGIN_USER_CMD:
	        	 key = "LoginUser";
		        	break;
	         case LibManager.KEY_LOGIN_USER_PHONE_CMD:
	        	 key = "LoginUserPhone";
		        	break;
	         case LibManager.KEY_PWD_USER_CMD:
	        	 key = "PwdUser";
		        	break;
	         case LibManager.KEY_USER_ID_CMD:
	        	 key = "UserId";
		        	break;
	         case LibManager.KEY_SUPER_USER_CMD:
	        	 key = "SuperUser";
		        	break;
	         case LibManager.KEY_MERCHANT_DEACTIVATION_LEVEL_CMD:
	        	 key = "MerchantDeactivationLevel";
		        	break;
	         case LibManager.KEY_DBA_CMD:
	        	 key = "DBA";
		        	break;
	         case LibManager.KEY_AGENT_DBA_CMD:
	        	 key = "AgentDBA";
		        	break;
	         case LibManager.KEY_MERCHANT_DBA_CMD:
	        	 key = "MerchantDBA";
		        	break;
	         case LibManager.KEY_FIRST_NAME_CMD:
	        	 key = "FirstName";
		        	break;
	         case LibManager.KEY_LAST_NAME_CMD:
	        	 key = "LastName";
		        	break;
	         case LibManager.KEY_PHONE_NUMBER_CMD:
	        	 key = "Phone";
		        	break;
	         case LibManager.KEY_EMAIL_ADDRESS_CMD:
	        	 key = "Email";
		        	break;
	         case LibManager.KEY_PASSWORD_CMD:
	        	 key = "Password";
		        	break;
	         case LibManager.KEY_WEBSITE_CMD:
	        	 key = "Website";
		        	break;
	         case LibManager.KEY_ORDER_TRANSACTION_CMD:
	        	 key = "OrderTransaction";
		        	break;
	         case LibManager.KEY_RECEIPT_HEADER_1_CMD:
	        	 key = "Header1";
		        	break;
	         case LibManager.KEY_RECEIPT_HEADER_2_CMD:
	        	 key = "Header2";
		        	break;
	         case LibManager.KEY_RECEIPT_HEADER_3_CMD:
	        	 key = "Header3";
		        	break;
	         case LibManager.KEY_RECEIPT_HEADER_4_CMD:
	        	 key = "Header4";
		        	break;
	         case LibManager.KEY_RECEIPT_FOOTER_1_CMD:
	        	 key = "Footer1";
		        	break;
	         case LibManager.KEY_RECEIPT_FOOTER_2_CMD:
	        	 key = "Footer2";
		        	break;
	         case LibManager.KEY_RECEIPT_FOOTER_3_CMD:
	        	 key = "Footer3";
		        	break;
	         case LibManager.KEY_RECEIPT_FOOTER_4_CMD:
	        	 key = "Footer4";
		        	break;
	         case LibManager.KEY_DATE_CMD:
	        	 key = "DateRequest";
		        	break;
	         case LibManager.KEY_TRANSACTION_TYPE_CMD:
	        	 key = "TransactionType";
		        	break;
	         case LibManager.KEY_TRANSACTION_STATUS_CMD:
	        	 key = "TransactionStatus";
		        	break;
	         case LibManager.KEY_CARD_READER_SERIAL_NUMBER_CMD:
	        	 key = "CardReaderSN";
		        	break;
	         case LibManager.KEY_AMOUNT_CMD:
	        	 key = "Amount";
		        	break;
	         case LibManager.KEY_TAX_CMD:
	        	 key = "Tax";
		        	break;
	         case LibManager.KEY_GRATUITY_CMD:
	        	 key = "Gratuity";
		        	break;
	         case LibManager.KEY_FEE_CMD:
	        	 key = "Fee";
		        	break;
	         case LibManager.KEY_DISCOUNT_CMD:
	        	 key = "Discount";
		        	break;
	         case LibManager.KEY_TOTAL_CMD:
	        	 key = "Total";
		        	break;
	         // The element holding the non-encrypted data length is named LengthKey, so it is
	         // written as lengthkey.
	         case LibManager.KEY_NON_ENCRYPTED_DATA_LENGTH_CMD:
	        	 key = "LengthKey";
		        	break;
	         case LibManager.KEY_ENCRYPTED_DATA_CMD:
	        	 key = "Enc";
		        	break;
	         case LibManager.KEY_KSN_CMD:
	        	 key = "KSN";
		        	break;
	         case LibManager.KEY_TRANSACTION_DETAIL_CMD:
	        	 key = "Detail";
		        	break;
	         case LibManager.KEY_CARD_HOLDER_NAME_CMD:
	        	 key = "Hold";
		        	break;
	         case LibManager.KEY_CARD_NUMBER_CMD:
	        	 key = "CC";
		        	break;
	         case LibManager.KEY_CARD_EXPIRATION_DATE_CMD:
	        	 key = "Exp";
		        	break;
	         case LibManager.KEY_CARD_ADDITIONAL_DATA_CMD:
	        	 key = "AddText";
		        	break;
	         case LibManager.KEY_CARD_CVV_NUMBER_CMD:
	        	 key = "CVV";
		        	break;
	         case LibManager.KEY_CARD_BILLING_ZIP_CODE_CMD:
	        	 key = "Zip";
		        	break;
	         case LibManager.KEY_CARD_BILLING_ADDRESS_CMD:
	        	 key = "Addr";
		        	break;
	         case LibManager.KEY_LATITUDE_CMD:
	        	 key = "Lat";
		        	break;
	         case LibManager.KEY_LONGITUDE_CMD:
	        	 key = "Lon";
		        	break;
	         case LibManager.KEY_FORCED_CMD:
	        	 key = "Forced";
		        	break;
	         case LibManager.KEY_PAYMENT_METHOD_CMD:
	        	 key = "PaymentMethod";
		        	break;
	         case LibManager.KEY_APPROVAL_CMD:
	        	 key = "Approval";
		        	break;
	         case LibManager.KEY_AUTHORIZATION_CMD:
	        	 key = "ProcessAuthorization";
		        	break;
	         case LibManager.KEY_CARD_NUMBER_START_CMD:
	        	 key = "CCStart";
		        	break;
	         case LibManager.KEY_CARD_NUMBER_END_CMD:
	        	 key = "CCEnd";
		        	break;
	         case LibManager.KEY_PAGE_NUMBER_CMD:
	        	 key = "PageNb";
		        	break;
	         case LibManager.KEY_REPORT_EMAIL_CMD:
	        	 key = "ReportEmail";
		        	break;
	         case LibManager.KEY_REPORT_FORMAT_CMD:
	        	 key = "ReportFormat";
		        	break;
	         case LibManager.KEY_TOTAL_PAGE_CMD:
	        	 key = "TotalPage";
		        	break;
	         case LibManager.KEY_TOTAL_TRANSACTION_CMD:
	        	 key = "TotalTransaction";
		        	break;
	         case LibManager.KEY_TOTAL_AMOUNT_CMD:
	        	 key = "TotalAmount";
		        	break;
	         case LibManager.KEY_TRANSACTION_PAYED_CMD:
	        	 key = "TransactionPayed";
		        	break;
	         case LibManager.KEY_PAYMENT_ID_CMD:
	        	 key = "PaymentId";
		        	break;
	         case LibManager.KEY_PAYMENT_DATE_CMD:
	        	 key = "PaymentDate";
		        	break;
	         case LibManager.KEY_BATCH_CMD:
	        	 key = "Batch";
		        	break;
	         case LibManager.KEY_REFUND_CONFIRMED_DATE_CMD:
	        	 key = "RefundConfirmedDate";
		        	break;
	         case LibManager.KEY_REFUND_CONFIRMED_NAME_CMD:
	        	 key = "RefundConfirmedName";
		        	break;
	         case LibManager.KEY_REFUND_AMOUNT_CMD:
	        	 key = "RefundAmount";
		        	break;
	         case LibManager.KEY_LAST_TRANSACTION_STATUS_CMD:
	        	 key = "LastTransactionStatus";
		        	break;
	         case LibManager.KEY_TRANSACTION_STATUS_NAME_CMD:
	        	 key = "TransactionStatusName";
		        	break;
	         case LibManager.KEY_TRANSACTION_DATE_CMD:
	        	 key = "TransactionDate";
		        	break;
	         case LibManager.KEY_TRANSACTION_ID_CMD:
	        	 key = "TransactionId";
		        	break;
	         case LibManager.KEY_SIGNATURE_CMD:
	        	 key = "Signature";
		        	break;
	         case LibManager.KEY_TAX_ID_CMD:
	        	 key = "TaxId";
		        	break;
	         case LibManager.KEY_SSN_CMD:
	        	 key = "SSN";
		        	break;
	         case LibManager.KEY_POSTAL_ADDRESS_CMD:
	        	 key = "Address";
		        	break;
	         case LibManager.KEY_APT_SUITE_CMD:
	        	 key = "AptSuite";
		        	break;
	         case LibManager.KEY_CITY_CMD:
	        	 key = "City";
		        	break;
	         case LibManager.KEY_ZIP_CODE_CMD:
	        	 key = "ZipCode";
		        	break;
	         case LibManager.KEY_USA_STATE_CMD:
	        	 key = "USAState";
		        	break;
	         case LibManager.KEY_ACCOUNT_NAME_CMD:
	        	 key = "AccountName";
		        	break;
	         case LibManager.KEY_ACCOUNT_TYPE_CMD:
	        	 key = "AccountType";
		        	break;
	         case LibManager.KEY_ACCOUNT_ROUTING_NUMBER_CMD:
	        	 key = "RoutingNumber";
		        	break;
	         case LibManager.KEY_ACCOUNT_NUMBER_CMD:
	        	 key = "AccountNumber";
		        	break;
	         case LibManager.KEY_RATE_MONTHLY_PAYMENT_CMD:
	        	 key = "RateMonthly";
		        	break;
	         case LibManager.KEY_RATE_VISA_PERCENTAGE_CMD:
	        	 key = "RateVisaPercent";
		        	break;
	         case LibManager.KEY_RATE_VISA_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateVisaCents";
		        	break;
	         case LibManager.KEY_RATE_MASTER_CARD_PERCENTAGE_CMD:
	        	 key = "RateMasterCardPercent";
		        	break;
	         case LibManager.KEY_RATE_MASTER_CARD_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateMasterCardCents";
		        	break;
	         case LibManager.KEY_RATE_DISCOVER_PERCENTAGE_CMD:
	        	 key = "RateDiscoverPercent";
		        	break;
	         case LibManager.KEY_RATE_DISCOVER_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateDiscoverCents";
		        	break;
	         case LibManager.KEY_RATE_DINER_PERCENTAGE_CMD:
	        	 key = "RateDinerPercent";
		        	break;
	         case LibManager.KEY_RATE_DINER_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateDinerCents";
		        	break;
	         case LibManager.KEY_RATE_AMERICAN_EXPRESS_PERCENTAGE_CMD:
	        	 key = "RateAmericanExpressPercent";
		        	break;
	         case LibManager.KEY_RATE_AMERICAN_EXPRESS_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateAmericanExpressCents";
		        	break;
	         case LibManager.KEY_RATE_JCB_PERCENTAGE_CMD:
	        	 key = "RateJCBPercent";
		        	break;
	         case LibManager.KEY_RATE_JCB_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateJCBCents";
		        	break;
	         case LibManager.KEY_RATE_LOYALTY_CARD_PERCENTAGE_CMD:
	        	 key = "RateLoyaltyCardExpressPercent";
		        	break;
	         case LibManager.KEY_RATE_LOYALTY_CARD_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateLoyaltyCardExpressCents";
		        	break;
	         case LibManager.KEY_RATE_KEYED_ENTRY_CARD_PERCENTAGE_CMD:
	        	 key = "RateManualTransactionPercent";
		        	break;
	         case LibManager.KEY_RATE_KEYED_ENTRY_CARD_ADDITIONAL_AMOUNT_CMD:
	        	 key = "RateManualTransactionCents";
		        	break;
	         case LibManager.KEY_RATE_CHARGE_BACK_CMD:
	        	 key = "RateChargeBack";
		        	break;
	         case LibManager.KEY_MERCHANT_CATEGORY_CMD:
	        	 key = "MerchantCategory";
		        	break;
	         case LibManager.KEY_MERCHANT_TYPE_CMD:
	        	 key = "MerchantType";
		        	break;
	         case LibManager.KEY_MERCHANT_CODE_CMD:
	        	 key = "MerchantCode";
		        	break;
	         case LibManager.KEY_SIGNATURE_PERSONAL_GUARANTEE_CMD:
	        	 key = "SignaturePersonalGuarantee";
		        	break;
	         case LibManager.KEY_SIGNATURE_AUTHORIZATION_CMD:
	        	 key = "SignatureAuthorization";
		        	break;
	         case LibManager.KEY_CONTRACT_DATE_CMD:
	        	 key = "ContractDate";
		        	break;
	         case LibManager.KEY_CONTRACT_ADVISOR_CMD:
	        	 key = "ContractAdvisor";
		        	break;
	         case LibManager.KEY_ACCEPTANCE_USER_NAME_CMD:
	        	 key = "AcceptanceName";
		        	break;
	         case LibManager.KEY_ACCEPTANCE_DATE_CMD:
	        	 key = "AcceptanceDate";
		        	break;
	         case LibManager.KEY_ACTIVE_CMD:
	        	 key = "Active";
		        	break;
	         case LibManager.KEY_DEACTIVATION_LEVEL_CMD:
	        	 key = "DeactivationLevel";
		        	break;
	         case LibManager.KEY_TERMINAL_TYPE_CMD:
	        	 key = "TerminalType";
		        	break;
	         case LibManager.KEY_USAT_RESULT_CMD:
	        	 key = "USATResult";
		        	break;
	         case LibManager.KEY_USAT_LOGIN_CMD:
	        	 key = "USATLogin";
		        	break;
	         case LibManager.KEY_USAT_PASSWORD_CMD:
	        	 key = "USATPwd";
		        	break;
	         case LibManager.KEY_USAT_UPDATE_CMD:
	        	 key = "USATUpdate";
		        	break;
	         case LibManager.KEY_EMAIL_FROM_CMD:
	        	 key = "EmailFROM";
		        	break;
	         case LibManager.KEY_EMAIL_TO_CMD:
	        	 key = "EmailTO";
		        	break;
	         case LibManager.KEY_EMAIL_CC_CMD:
	        	 key = "EmailCC";
		        	break;
	         case LibManager.KEY_EMAIL_BCC_CMD:
	        	 key = "EmailBCC";
		        	break;
	         case LibManager.KEY_EMAIL_SUBJECT_CMD:
	        	 key = "Subject";
		        	break;
	         case LibManager.KEY_EMAIL_BODY_CMD:
	        	 key = "Body";
		        	break;
	         case LibManager.KEY_EMAIL_FILE_NAME_CMD:
	        	 key = "FileName";
		        	break;
	         case LibManager.KEY_EMAIL_FILE_MIME_CMD:
	        	 key = "TypeMime";
		        	break;
	         case LibManager.KEY_EMAIL_FILE_CONTENT_CMD:
	        	 key = "FileContent";
		        	break;
	         case LibManager.KEY_EMAIL_ID_CMD:
	        	 key = "EmailId";
		        	break;
	         case LibManager.KEY_ACCOUNT_CARD_HOLDER_NAME_CMD:
	        	 key = "CardHolderName";
		        	break;
	         case LibManager.KEY_ACCOUNT_CARD_NUMBER_CMD:
	        	 key = "CardNumber";
		        	break;
	         case LibManager.KEY_ACCOUNT_CARD_EXPIRATION_MONTH_CMD:
	        	 key = "ExpirationMonth";
		        	break;
	         case LibManager.KEY_ACCOUNT_CARD_EXPIRATION_YEAR_CMD:
	        	 key = "ExpirationYear";
		        	break;
	         case LibManager.KEY_ACCOUNT_CARD_CVV_CMD:
	        	 key = "CvvNumber";
		        	break;
	         case LibManager.KEY_ACCOUNT_CARD_BILLING_ZIP_CODE_CMD:
	        	 key = "BillingZipCode";
		        	break;
	         case LibManager.KEY_FIRST_ASSOCIATION_CMD:
	        	 key = "FirstAssociation";
		        	break;
	         
	         
	            
	            
	         // Storage keys come out as keys, sk, pk, rf and so on, some of which equal the names
	         // of the frame key codes above after lowercasing.
	         case LibManager.KEY_FILE_KEYS_CMD:
	        	key = "keys";
	            break;
	         case LibManager.KEY_FILE_SYMMETRIC_KEY_CMD:
	        	key = "sk";
	            break;
	         case LibManager.KEY_FILE_PUBLIC_KEY_CMD:
	        	key = "pk";
	            break;
	         case LibManager.KEY_FILE_RENEWAL_KEY_CMD:
	        	key = "rf";
	            break;
	         case LibManager.KEY_FILE_TERMINAL_CMD:
	        	key = "terminal";
	            break;
	         case LibManager.KEY_FILE_DEVICE_SERIAL_NUMBER_CMD:
	        	key = "deviceSerialNumber";
	            break;
	         case LibManager.KEY_FILE_AGENT_ID_CMD:
	        	key = "agentId";
	            break;
	         case LibManager.KEY_FILE_AGENT_DBA_CMD:
	        	key = "agentDBA";
	            break;
	         case LibManager.KEY_FILE_MERCHANT_ID_CMD:
	        	key = "merchantId";
	            break;
	         case LibManager.KEY_FILE_MERCHANT_DBA_CMD:
	        	key = "merchantDBA";
	            break;
	         case LibManager.KEY_FILE_DEVICE_ID_CMD:
	        	key = "deviceId";
	            break;
	         case LibManager.KEY_FILE_TERMINAL_ID_CMD:
	        	key = "terminalId";
	            break;
	         case LibManager.KEY_ID_CMD:
	        	key = "Id";
	            break;
		}
    	return key.toLowerCase(Locale.ROOT);
    }

}
