/*
 * Builds canned XML response strings for a demo mode and keeps demo-mode state in the library's
 * SharedPreferences. Each getDemoResponse method follows the same path. It creates a fresh temp
 * file in the app cache directory and streams an XML document into it through an Android
 * XmlSerializer whose root element is the caller's cmd. It picks child elements by the type
 * argument, closes the stream, reads the file back with LibEntryControl.getContents, logs the text
 * and returns it. Child element names come from LibManager.getKeysLabel for integer keys, written
 * through the addTag overloads. A demo flag and several integer counters persist between calls,
 * and initList with getTotal supply the fixed transaction list for the history and payment
 * responses.
 */
package com.elvero.lib.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.util.LibLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static and the class keeps no fields of its own that change. Every value that
 * outlives a call is stored in the SharedPreferences file named by
 * LibManager.getSharedPreferencesName(), opened in private mode.
 */
public class DemoModeManager {

	/**
	 * Fixed demo login emails. getDemoResponseUserAuthentication compares the incoming email to
	 * these with String.equals, so a match must be exact, including letter case and surrounding
	 * spaces.
	 */
	protected static final String USER_EMAIL_ADMINISTRATOR = "demoadmin@demo.com";
	protected static final String USER_EMAIL_AGENT = "demoagent@demo.com";
	protected static final String USER_EMAIL_MERCHANT_USER_SUPER = "demosuperuser@demo.com";
	protected static final String USER_EMAIL_MERCHANT_USER_DEFAULT = "demouser@demo.com";
	
	/**
	 * Fixed demo phone numbers, compared with String.equals. They are consulted only when the
	 * email argument is null, so a non-null email that matches nothing never falls back to the
	 * phone number.
	 */
	protected static final String USER_PHONE_ADMINISTRATOR = "1261261237";
	protected static final String USER_PHONE_AGENT = "1251251236";
	protected static final String USER_PHONE_MERCHANT_USER_SUPER = "1231231234";
	protected static final String USER_PHONE_MERCHANT_USER_DEFAULT = "1241241235";
	
	/**
	 * Values for the type argument of the response builders. Success writes the canned payload and
	 * error writes the shared error pair. Empty writes the list-empty pair, but only in builders
	 * that have that branch; elsewhere empty, like any unlisted value, leaves the root element
	 * with no children.
	 */
	protected static final int TYPE_SUCCESS = 0;
	protected static final int TYPE_EMPTY = 1;
	protected static final int TYPE_ERROR = 2;

	/**
	 * SharedPreferences keys. When a key is absent, the demo flag reads as false and each counter
	 * reads as 1.
	 */
	private static final String DEMO_MODE = "demo_mode";
	private static final String DEMO_KEYED_ENTRY_TRANSACTION_IND = "demo_keyed_ind";
	private static final String DEMO_SWIPED_ENC_TRANSACTION_IND = "demo_swiped_enc_ind";	
	private static final String DEMO_SWIPED_DEC_TRANSACTION_IND = "demo_swiped_dec_ind";
	private static final String DEMO_PROCESS_TRANSACTION_IND = "demo_process_ind";
	
	/**
	 * Outcomes for the processing_result argument of getDemoResponseProcessing. Any other value on
	 * a success response leaves the root element with no children.
	 */
	protected static final int PROCESSING_APPROVED = 0;
	protected static final int PROCESSING_DUPLICATE = 1;
	protected static final int PROCESSING_DECLINED = 2;
	
	
	/**
	 * Turns the demo flag off and returns the keyed, swiped-enc and swiped-dec counters to their
	 * default of 1. The processing counter is not touched, so IDs from getDemoResponseProcessing
	 * keep climbing across clears. Each setter commits on its own and its boolean result is
	 * ignored, so a failed write partway through keeps the writes made before it.
	 */
	public static void clearDemoModeData(Context mContext){
		setUsingAsDemo(mContext, false);
		setDemoKeyedEntryTransactionInd(mContext, 1);
		setDemoSwipedEncTransactionInd(mContext, 1);
		setDemoSwipedDecTransactionInd(mContext, 1);
	}
	
	/**
	 * Reads the flag from SharedPreferences on every call rather than caching it. It stays false
	 * until setUsingAsDemo(true) has been stored.
	 */
	public static boolean isUsingAsDemo(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		return pref.getBoolean(DEMO_MODE,false);
	}
	
	/**
	 * commit() writes synchronously and returns true only when the value reached persistent
	 * storage. The write happens on the calling thread.
	 */
	public static boolean setUsingAsDemo(Context mContext, boolean data) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		return editor.putBoolean(DEMO_MODE, data).commit();
	}
	
	/**
	 * Returns 1 when the counter has never been stored or was removed. Reading here and later
	 * writing with the matching setter are two separate preference operations.
	 */
	protected static int getDemoKeyedEntryTransactionInd(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		return pref.getInt(DEMO_KEYED_ENTRY_TRANSACTION_IND,1);
	}
	
	/**
	 * Stores any int as given, with no range check. clearDemoModeData uses this to put the counter
	 * back to 1.
	 */
	protected static boolean setDemoKeyedEntryTransactionInd(Context mContext, int data) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		return editor.putInt(DEMO_KEYED_ENTRY_TRANSACTION_IND, data).commit();
	}
	
	/**
	 * Same default of 1 as the keyed counter, but under its own key, so the two count
	 * independently.
	 */
	protected static int getDemoSwipedEncTransactionInd(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		return pref.getInt(DEMO_SWIPED_ENC_TRANSACTION_IND,1);
	}
	
	/**
	 * Commits synchronously. clearDemoModeData resets this counter to 1 along with the keyed and
	 * swiped-dec counters.
	 */
	protected static boolean setDemoSwipedEncTransactionInd(Context mContext, int data) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		return editor.putInt(DEMO_SWIPED_ENC_TRANSACTION_IND, data).commit();
	}
	
	/**
	 * Defaults to 1 when absent, and is independent of the swiped-enc counter even though the two
	 * are reset together.
	 */
	protected static int getDemoSwipedDecTransactionInd(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		return pref.getInt(DEMO_SWIPED_DEC_TRANSACTION_IND,1);
	}
	
	/**
	 * Stores the value verbatim and reports whether the commit succeeded.
	 */
	protected static boolean setDemoSwipedDecTransactionInd(Context mContext, int data) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		return editor.putInt(DEMO_SWIPED_DEC_TRANSACTION_IND, data).commit();
	}
	
	/**
	 * Supplies the numeric part of processing IDs. On a fresh install it returns 1, so the first
	 * processing response carries P1.
	 */
	protected static int getDemoProcessTransactionInd(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		return pref.getInt(DEMO_PROCESS_TRANSACTION_IND,1);
	}
	
	/**
	 * Within this class it is called only from getDemoResponseProcessing, with the value just read
	 * plus one.
	 */
	protected static boolean setDemoProcessTransactionInd(Context mContext, int data) {
		SharedPreferences pref = mContext.getSharedPreferences(LibManager.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		return editor.putInt(DEMO_PROCESS_TRANSACTION_IND, data).commit();
	}

	/**
	 * Builds the login response. On success the email selects the role elements, and the phone
	 * number is looked at only when the email is null. When both are null, a success response is
	 * an empty root. The type argument alone decides between success and error; there is no
	 * empty-list branch, so TYPE_EMPTY also gives an empty root.
	 */
	protected static String  getDemoResponseUserAuthentication(Context mContext, String cmd, int type, String userEmail, String userPhoneNumber){
		File xml_file = null;
         try{
 			 // createTempFile puts a unique number after the prefix and uses the default .tmp
 			 // suffix because the suffix is null. Each call therefore writes its own file, and
 			 // simultaneous calls never share output.
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			// The failure is only logged. The method continues with xml_file still null.
 			LibLogging.writeLibLogError("Demo User Authentication", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;       
		try{
			
		  // Opens the newly created, empty file for writing. If that fails, the failure is only
		  // logged and fileos stays null.
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo User Authentication", "FileNotFoundException - can't create FileOutputStream");
		}
		// Each call gets a new serializer, because a serializer is bound to a single output by
		// setOutput.
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// setOutput must come before startDocument. It binds the serializer to the file stream
			// and makes UTF-8 the byte encoding.
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			// The root element takes its name directly from cmd, so cmd must be a legal XML
			// element name or startTag throws and the catch below takes over.
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				if(userEmail!=null){
					// The administrator email gets only 183, with no 186. Every recognised or
					// unrecognised email then receives 189 and 190 below, so an unknown email
					// still yields a success body, just one without 183.
					if(userEmail.equals(USER_EMAIL_ADMINISTRATOR)){
						serializer = addTag(serializer, 183,"ZDEMO1234");
					}else if(userEmail.equals(USER_EMAIL_AGENT)){
						serializer = addTag(serializer, 183,"ADEMO1234");
						serializer = addTag(serializer, 186,"Company LLC");
					}else if(userEmail.equals(USER_EMAIL_MERCHANT_USER_SUPER) || userEmail.equals(USER_EMAIL_MERCHANT_USER_DEFAULT)){
						serializer = addTag(serializer, 183,"UDEMO1234");
						serializer = addTag(serializer, 186,"Company LLC");
					}
					// Written for any non-null email, whether it matched a role or not.
					serializer = addTag(serializer, 189,"User");
					serializer = addTag(serializer, 190,"Demo");
					// Only the super-user email adds 184, written as the text true. Example: the
					// super-user email writes 183, 186, 189, 190 and then 184, while the default
					// merchant user writes the same first four and stops.
					if(userEmail.equals(USER_EMAIL_MERCHANT_USER_SUPER)){
						serializer = addTag(serializer, 184,true);
					}
				}else if(userPhoneNumber!=null){
					// Mirrors the email branch element for element, so a phone login and the
					// matching email login produce identical bodies.
					if(userPhoneNumber.equals(USER_PHONE_ADMINISTRATOR)){
						serializer = addTag(serializer, 183,"ZDEMO1234");
					}else if(userPhoneNumber.equals(USER_PHONE_AGENT)){
						serializer = addTag(serializer, 183,"ADEMO1234");
						serializer = addTag(serializer, 186,"Company LLC");
					}else if(userPhoneNumber.equals(USER_PHONE_MERCHANT_USER_SUPER) || userPhoneNumber.equals(USER_PHONE_MERCHANT_USER_DEFAULT)){
						serializer = addTag(serializer, 183,"UDEMO1234");
						serializer = addTag(serializer, 186,"Company LLC");
					}
					// As with email, any non-null phone number reaches these two elements, even
					// one that matched no role.
					serializer = addTag(serializer, 189,"User");
					serializer = addTag(serializer, 190,"Demo");
					// The super-user phone number is the only one that adds 184 true.
					if(userPhoneNumber.equals(USER_PHONE_MERCHANT_USER_SUPER)){
						serializer = addTag(serializer, 184,true);
					}
				}
			}else if(type==TYPE_ERROR){
				// The error pair is key 146 with the int 15 and key 145 with the text Demo Error.
				// Every builder in this class writes this same pair.
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			// Closes the root before endDocument, which then completes the document. flush pushes
			// buffered text into the stream before close, so the file is complete when it is read
			// back.
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo User Authentication", "Exception error occurred while creating xml file");
		}
		// The temp file is the only hand-off between the writing and the return value. Whatever
		// getContents reads is what the caller receives.
		String values =LibEntryControl.getContents(xml_file);
		// Logged through the error channel even on success, so every demo response appears in the
		// library's error log.
		LibLogging.writeLibLogError("Response Demo User Authentication", values);
		return values;
	}
	
	/**
	 * On success the body is a single 154 element. With no empty branch, TYPE_EMPTY produces a
	 * root element with no children.
	 */
	protected static String  getDemoResponseAdministratorCreate(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Administrator Create", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Administrator Create", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				// The ID is a fixed literal, so repeated creates in demo mode all report the same
				// value.
				serializer = addTag(serializer, 154,"ZDEMO1235");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Administrator Create", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Administrator Create", values);
		return values;
	}
	
	/**
	 * On success it writes three list items, each wrapped in the element named by
	 * LibManager.getKeysLabel(400) and holding 154, 189 and 190 children. TYPE_EMPTY writes key
	 * 146 with 3 and key 145 with List Empty instead.
	 */
	protected static String  getDemoResponseAdministratorList(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Administrator List", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Administrator List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				// The wrapper is opened directly rather than through addTag because it holds child
				// elements, not text. Each wrapper must be closed before the next one opens, or
				// the items would nest inside each other.
				serializer.startTag(null, LibManager.getKeysLabel(400));
				serializer = addTag(serializer, 154,"ZDEMO1234");
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				// The label is looked up again for the end tag, so getKeysLabel must return the
				// same string for 400 both times or the end tag will not match the start.
				serializer.endTag(null, LibManager.getKeysLabel(400));
					
				serializer.startTag(null, LibManager.getKeysLabel(400));
				serializer = addTag(serializer, 154,"ZDEMO1235");
				serializer = addTag(serializer, 189,"John 2");
				serializer = addTag(serializer, 190,"Doe 2");
				serializer.endTag(null, LibManager.getKeysLabel(400));
					
				serializer.startTag(null, LibManager.getKeysLabel(400));
				serializer = addTag(serializer, 154,"ZDEMO1236");
				serializer = addTag(serializer, 189,"John 3");
				serializer = addTag(serializer, 190,"Doe 3");
				serializer.endTag(null, LibManager.getKeysLabel(400));
			}else if(type==TYPE_EMPTY){
				// Only the list builders have this branch. It uses the same two keys as the error
				// pair but with 3 and List Empty.
				serializer = addTag(serializer, 146,3);
				serializer = addTag(serializer, 145,"List Empty");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Administrator List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Administrator List", values);
		return values;
	}
	
	/**
	 * On success it writes one flat record: 154, the two name elements, 191 and 192. The 154 value
	 * and names match the first entry of the administrator list, so a list-then-info flow stays
	 * consistent.
	 */
	protected static String  getDemoResponseAdministratorInfo(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Administrator Info", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Administrator Info", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 154,"ZDEMO1234");
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				serializer = addTag(serializer, 191,"1231231234");
				serializer = addTag(serializer, 192,"john.doe@email.com");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Administrator Info", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Administrator Info", values);
		return values;
	}
	
	/**
	 * On success the body is just key 144 with Updated, whatever was edited. Only the type
	 * argument changes the output.
	 */
	protected static String  getDemoResponseAdministratorEdit(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Administrator Edit", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Administrator Edit", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Administrator Edit", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Administrator Edit", values);
		return values;
	}

	/**
	 * On success the body is a single 155 element holding a fixed ID, so every agent create in
	 * demo mode returns the same ID.
	 */
	protected static String getDemoResponseAgentCreate(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Agent Create", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Agent Create", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 155,"ADEMO1234");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Agent Create", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Agent Create", values);
		return values;
	}
	
	/**
	 * Same three-item layout as the administrator list, but each wrapper comes from key 401 and
	 * also carries a 186 element. Its 155 values line up with the IDs that agent create and agent
	 * info return.
	 */
	protected static String  getDemoResponseAgentList(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Agent List", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Agent List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				// Each wrapper holds four children in a fixed order: 155, 186, 189, 190.
				serializer.startTag(null, LibManager.getKeysLabel(401));
				serializer = addTag(serializer, 155,"ADEMO1234");
				serializer = addTag(serializer, 186,"Company LLC 1");
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				serializer.endTag(null, LibManager.getKeysLabel(401));
				
				serializer.startTag(null, LibManager.getKeysLabel(401));
				serializer = addTag(serializer, 155,"ADEMO1235");
				serializer = addTag(serializer, 186,"Company LLC 2");
				serializer = addTag(serializer, 189,"John 2");
				serializer = addTag(serializer, 190,"Doe 2");
				serializer.endTag(null, LibManager.getKeysLabel(401));

				serializer.startTag(null, LibManager.getKeysLabel(401));
				serializer = addTag(serializer, 155,"ADEMO1236");
				serializer = addTag(serializer, 186,"Company LLC 3");
				serializer = addTag(serializer, 189,"John 3");
				serializer = addTag(serializer, 190,"Doe 3");
				serializer.endTag(null, LibManager.getKeysLabel(401));
			}else if(type==TYPE_EMPTY){
				serializer = addTag(serializer, 146,3);
				serializer = addTag(serializer, 145,"List Empty");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Agent List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Agent List", values);
		return values;
	}
	
	/**
	 * On success it writes a long flat run of elements in a fixed order, ending with 193. Numeric
	 * fields go through two overloads: 508 is passed an int, while 511 to 528 are passed as
	 * strings. Both produce the same decimal text in the XML.
	 */
	protected static String  getDemoResponseAgentInfo(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Agent Info", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Agent Info", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 155,"ADEMO1234");
				serializer = addTag(serializer, 186,"Company LLC 1");
				serializer = addTag(serializer, 500,"123456789");
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				serializer = addTag(serializer, 501,"123121234");
				serializer = addTag(serializer, 502,"1234 Michigan Ave");
				// Written with an empty string, which gives an element with no text rather than
				// leaving the element out.
				serializer = addTag(serializer, 503,"");
				serializer = addTag(serializer, 504,"Chicago");
				serializer = addTag(serializer, 505,"60611");
				serializer = addTag(serializer, 506,"IL");
				serializer = addTag(serializer, 191,"1231231234");
				serializer = addTag(serializer, 192,"john.doe@email.com");
				serializer = addTag(serializer, 507,"John Doe");
				// Int overload, so the text is 0, the same form a string argument of 0 would
				// produce.
				serializer = addTag(serializer, 508,0);
				serializer = addTag(serializer, 509,"123456789");
				serializer = addTag(serializer, 510,"1234123412341234");
				serializer = addTag(serializer, 555,"John Doe");
				serializer = addTag(serializer, 556,"123412341234123");
				serializer = addTag(serializer, 557,"02");
				serializer = addTag(serializer, 558,"15");
				serializer = addTag(serializer, 559,"123");
				serializer = addTag(serializer, 560,"60611");
				// From here to 528 the values are string literals. Changing one to a number would
				// switch the overload but not the text written.
				serializer = addTag(serializer, 511,"1800");
				serializer = addTag(serializer, 512,"500");
				serializer = addTag(serializer, 513,"0");
				serializer = addTag(serializer, 514,"500");
				serializer = addTag(serializer, 515,"0");
				serializer = addTag(serializer, 516,"500");
				serializer = addTag(serializer, 517,"0");
				serializer = addTag(serializer, 518,"500");
				serializer = addTag(serializer, 519,"0");
				serializer = addTag(serializer, 520,"500");
				serializer = addTag(serializer, 521,"0");
				serializer = addTag(serializer, 522,"500");
				serializer = addTag(serializer, 523,"0");
				serializer = addTag(serializer, 524,"500");
				serializer = addTag(serializer, 525,"0");
				serializer = addTag(serializer, 526,"25");
				serializer = addTag(serializer, 527,"68");
				serializer = addTag(serializer, 528,"2500");
				// Last element of the success body. The same key and value also close the
				// merchant-user info response.
				serializer = addTag(serializer, 193,"1fdMT4@3d");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Agent Info", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Agent Info", values);
		return values;
	}
	
	/**
	 * On success it writes key 144 with Updated; there is no empty-list branch.
	 */
	protected static String  getDemoResponseAgentEdit(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Agent Edit", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Agent Edit", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Agent Edit", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Agent Edit", values);
		return values;
	}

	/**
	 * On success it writes two elements, 156 for the merchant and 403 for a user ID. The user ID
	 * matches the one merchant-user create returns.
	 */
	protected static String  getDemoResponseMerchantCreate(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Merchant Create", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Merchant Create", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 156,"MDEMO1234");
				serializer = addTag(serializer, 403,"UDEMO1234");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Merchant Create", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Merchant Create", values);
		return values;
	}
	
	/**
	 * Produces exactly the same document as getDemoResponseMerchantCreate and logs under the same
	 * labels, so log lines from the two cannot be told apart.
	 */
	protected static String  getDemoResponseMerchantSignUp(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Merchant Create", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Merchant Create", "FileNotFoundException - can't create FileOutputStream");
		}
		
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 156,"MDEMO1234");	
				serializer = addTag(serializer, 403,"UDEMO1234");	
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Merchant Create", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Merchant Create", values);
		return values;
	}

	/**
	 * Three items, each wrapped in the element named by key 402 and holding 156, 186, 189 and 190
	 * children. TYPE_EMPTY gives the list-empty pair.
	 */
	protected static String  getDemoResponseMerchantList(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Merchant List", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Merchant List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				// The first item's 156 value matches the ID that merchant create and merchant info
				// return.
				serializer.startTag(null, LibManager.getKeysLabel(402));
				serializer = addTag(serializer, 156,"MDEMO1234");
				serializer = addTag(serializer, 186,"Company LLC 1");
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				serializer.endTag(null, LibManager.getKeysLabel(402));
				
				serializer.startTag(null, LibManager.getKeysLabel(402));
				serializer = addTag(serializer, 156,"MDEMO1235");
				serializer = addTag(serializer, 186,"Company LLC 2");
				serializer = addTag(serializer, 189,"John 2");
				serializer = addTag(serializer, 190,"Doe 2");
				serializer.endTag(null, LibManager.getKeysLabel(402));

				serializer.startTag(null, LibManager.getKeysLabel(402));
				serializer = addTag(serializer, 156,"MDEMO1236");
				serializer = addTag(serializer, 186,"Company LLC 3");
				serializer = addTag(serializer, 189,"John 3");
				serializer = addTag(serializer, 190,"Doe 3");
				serializer.endTag(null, LibManager.getKeysLabel(402));
			}else if(type==TYPE_EMPTY){
				serializer = addTag(serializer, 146,3);
				serializer = addTag(serializer, 145,"List Empty");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Merchant List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Merchant List", values);
		return values;
	}
	
	/**
	 * Uses the same field run as getDemoResponseAgentInfo, keyed by 156 instead of 155. It adds
	 * 529 to 531 after 192 and eight elements keyed 200 to 207 at the end, and it has no 193
	 * element.
	 */
	protected static String  getDemoResponseMerchantInfo(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Merchant Info", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Merchant Info", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 156,"MDEMO1234");
				serializer = addTag(serializer, 186,"Company LLC 1");
				serializer = addTag(serializer, 500,"123456789");
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				serializer = addTag(serializer, 501,"123121234");
				serializer = addTag(serializer, 502,"1234 Michigan Ave");
				serializer = addTag(serializer, 503,"");
				serializer = addTag(serializer, 504,"Chicago");
				serializer = addTag(serializer, 505,"60611");
				serializer = addTag(serializer, 506,"IL");
				serializer = addTag(serializer, 191,"1231231234");
				serializer = addTag(serializer, 192,"john.doe@email.com");
				// text() escapes markup characters, so the ampersand in this value is written as
				// an entity and read back as a plain ampersand by an XML parser.
				serializer = addTag(serializer, 529,"Beauty & Personal Care");
				serializer = addTag(serializer, 530,"Beauty Salon");
				// Passed as an int, so it goes through the int overload and is written as plain
				// decimal text.
				serializer = addTag(serializer, 531,7298);
				serializer = addTag(serializer, 507,"John Doe");
				serializer = addTag(serializer, 508,0);
				serializer = addTag(serializer, 509,"123456789");
				serializer = addTag(serializer, 510,"1234123412341234");
				serializer = addTag(serializer, 555,"John Doe");
				serializer = addTag(serializer, 556,"123412341234123");
				serializer = addTag(serializer, 557,"02");
				serializer = addTag(serializer, 558,"15");
				serializer = addTag(serializer, 559,"123");
				serializer = addTag(serializer, 560,"60611");
				serializer = addTag(serializer, 511,"1800");
				serializer = addTag(serializer, 512,"500");
				serializer = addTag(serializer, 513,"0");
				serializer = addTag(serializer, 514,"500");
				serializer = addTag(serializer, 515,"0");
				serializer = addTag(serializer, 516,"500");
				serializer = addTag(serializer, 517,"0");
				serializer = addTag(serializer, 518,"500");
				serializer = addTag(serializer, 519,"0");
				serializer = addTag(serializer, 520,"500");
				serializer = addTag(serializer, 521,"0");
				serializer = addTag(serializer, 522,"500");
				serializer = addTag(serializer, 523,"0");
				serializer = addTag(serializer, 524,"500");
				serializer = addTag(serializer, 525,"0");
				serializer = addTag(serializer, 526,"25");
				serializer = addTag(serializer, 527,"68");
				serializer = addTag(serializer, 528,"2500");
				
				
				// These eight text elements come after the 511 to 528 block and close the success
				// payload.
				serializer = addTag(serializer, 200,"Header 1");
				serializer = addTag(serializer, 201,"Header 2");
				serializer = addTag(serializer, 202,"Header 3");
				serializer = addTag(serializer, 203,"Header 4");
				serializer = addTag(serializer, 204,"Footer 1");
				serializer = addTag(serializer, 205,"Footer 2");
				serializer = addTag(serializer, 206,"Footer 3");
				serializer = addTag(serializer, 207,"Footer 4");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Merchant Info", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Merchant Info", values);
		return values;
	}
	
	/**
	 * On success it writes key 144 with Updated; other types behave as in every single-element
	 * builder.
	 */
	protected static String  getDemoResponseMerchantEdit(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Merchant Edit", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Merchant Edit", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Merchant Edit", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Merchant Edit", values);
		return values;
	}
	
	/**
	 * On success it writes only the 403 element. Merchant create writes the same key and value
	 * alongside its 156 element.
	 */
	protected static String  getDemoResponseMerchantUserCreate(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo MerchantUser Create", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo MerchantUser Create", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 403,"UDEMO1234");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo MerchantUser Create", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo MerchantUser Create", values);
		return values;
	}
	
	/**
	 * Three entries wrapped by key 403 that differ only in ID, names and three flags. 184 runs
	 * true, false, false; 538 runs true, true, false; 539 runs 0, 0, 5.
	 */
	protected static String  getDemoResponseMerchantUserList(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo MerchantUser List", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo MerchantUser List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				// Key 403 is also the key merchant create and merchant-user create use for a child
				// element, so this wrapper and that child share one element name.
				serializer.startTag(null, LibManager.getKeysLabel(403));
				serializer = addTag(serializer, 157,"UDEMO1234");
				serializer = addTag(serializer, 184,true);
				// The boolean overload writes the text true or false, so a reader must parse those
				// words rather than 1 or 0.
				serializer = addTag(serializer, 538,true);
				serializer = addTag(serializer, 539,0);
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				serializer.endTag(null, LibManager.getKeysLabel(403));
				
				serializer.startTag(null, LibManager.getKeysLabel(403));
				serializer = addTag(serializer, 157,"UDEMO1235");
				serializer = addTag(serializer, 184,false);
				serializer = addTag(serializer, 538,true);
				serializer = addTag(serializer, 539,0);
				serializer = addTag(serializer, 189,"John 2");
				serializer = addTag(serializer, 190,"Doe 2");
				serializer.endTag(null, LibManager.getKeysLabel(403));
				
				serializer.startTag(null, LibManager.getKeysLabel(403));
				serializer = addTag(serializer, 157,"UDEMO1236");
				serializer = addTag(serializer, 184,false);
				serializer = addTag(serializer, 538,false);
				// Only the third entry has a nonzero 539, paired with 538 false.
				serializer = addTag(serializer, 539,5);
				serializer = addTag(serializer, 189,"John 3");
				serializer = addTag(serializer, 190,"Doe 3");
				serializer.endTag(null, LibManager.getKeysLabel(403));
			}else if(type==TYPE_EMPTY){
				serializer = addTag(serializer, 146,3);
				serializer = addTag(serializer, 145,"List Empty");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo MerchantUser List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo MerchantUser List", values);
		return values;
	}
	
	/**
	 * The flags match the third list entry (184 false, 538 false, 539 5), while the ID and names
	 * match the first. 501 here is a shorter literal than in agent and merchant info.
	 */
	protected static String  getDemoResponseMerchantUserInfo(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo MerchantUser Info", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo MerchantUser Info", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 157,"UDEMO1234");
				serializer = addTag(serializer, 184,false);
				serializer = addTag(serializer, 538,false);
				serializer = addTag(serializer, 539,5);
				serializer = addTag(serializer, 189,"John 1");
				serializer = addTag(serializer, 190,"Doe 1");
				serializer = addTag(serializer, 501,"1234");
				serializer = addTag(serializer, 502,"1234 Michigan Ave");
				serializer = addTag(serializer, 503,"");
				serializer = addTag(serializer, 504,"Chicago");
				serializer = addTag(serializer, 505,"60611");
				serializer = addTag(serializer, 506,"IL");
				serializer = addTag(serializer, 191,"1231231234");
				serializer = addTag(serializer, 192,"john.doe@email.com");
				serializer = addTag(serializer, 193,"1fdMT4@3d");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo MerchantUser Info", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo MerchantUser Info", values);
		return values;
	}
	
	/**
	 * Same single 144 Updated element as the other edit builders.
	 */
	protected static String  getDemoResponseMerchantUserEdit(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo MerchantUser Edit", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo MerchantUser Edit", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo MerchantUser Edit", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo MerchantUser Edit", values);
		return values;
	}
	
	/**
	 * Success writes 144 Updated, the same body the edit builders use, so a caller cannot tell
	 * activate from edit by the body alone.
	 */
	protected static String  getDemoResponseMerchantUserActivate(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo MerchantUser Activate", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo MerchantUser Activate", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo MerchantUser Activate", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo MerchantUser Activate", values);
		return values;
	}
	
	/**
	 * The output matches merchant-user activate, and so do the log labels, so its log lines read
	 * as merchant-user activation.
	 */
	protected static String  getDemoResponseMerchantActivate(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo MerchantUser Activate", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo MerchantUser Activate", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo MerchantUser Activate", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo MerchantUser Activate", values);
		return values;
	}
	
	/**
	 * Same body as the other activate builders. It also logs under the merchant-user activate
	 * labels.
	 */
	protected static String  getDemoResponseAgentActivate(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo MerchantUser Activate", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo MerchantUser Activate", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo MerchantUser Activate", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo MerchantUser Activate", values);
		return values;
	}
	
	/**
	 * Simulates a payment result. The type argument picks between success and error, and on
	 * success processing_result picks approved, duplicate or declined. amountToProceed is echoed
	 * back on approval and duplicate, and forceTransaction matters only for a duplicate.
	 */
	protected static String  getDemoResponseProcessing(Context mContext, String cmd, int amountToProceed, boolean forceTransaction, int type, int processing_result){
		File xml_file = null;
		try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Demo Processing", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
	   		fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
	   		LibLogging.writeLibLogError("Demo Processing", "FileNotFoundException - can't create FileOutputStream");
		}
		// The counter is read and advanced before type or outcome is checked, so error responses
		// and unlisted outcomes also use up an ID. Example: a stored 7 gives the id P7 and stores
		// 8.
		int ind = getDemoProcessTransactionInd(mContext);
		String id = "P"+ind;
		// Committed before any XML is written, so a failure later in this method still leaves the
		// counter advanced.
		setDemoProcessTransactionInd(mContext, ind+1);
		XmlSerializer serializer = Xml.newSerializer();
		try {
	   		serializer.setOutput(fileos, "UTF-8");
	   		serializer.startDocument(null, null);
	   		serializer.startTag(null, cmd);
	   		if(type==TYPE_SUCCESS){
		   		if(processing_result==PROCESSING_APPROVED){
		   			serializer  = addTag(serializer, 140,id);
		   			// substring(0, 10) keeps the first ten digits of the millisecond count, which
		   			// equals whole seconds while the count has 13 digits. For 1234567890123 it
		   			// writes 1234567890.
		   			serializer  = addTag(serializer, 141,String.valueOf(System.currentTimeMillis()).substring(0, 10));
		   			// Written as decimal text of the int, so 1500 becomes 1500 and a negative
		   			// amount keeps its minus sign.
		   			serializer  = addTag(serializer, 142,String.valueOf(amountToProceed));
		   			// On approval 145 is written empty, whereas error responses put Demo Error in
		   			// it.
		   			serializer  = addTag(serializer, 145,"");
		   		}else if(processing_result==PROCESSING_DUPLICATE){
		   			// With forceTransaction the duplicate case writes exactly what approval
		   			// writes. Without it, a fixed 143 value takes the place of the empty 145.
		   			if(forceTransaction){
			   			serializer  = addTag(serializer, 140,id);
			   			serializer  = addTag(serializer, 141,String.valueOf(System.currentTimeMillis()).substring(0, 10));
			   			serializer  = addTag(serializer, 142,String.valueOf(amountToProceed));
			   			serializer  = addTag(serializer, 145,"");
		   			}else{
				   		serializer  = addTag(serializer, 140,id);
			   			serializer  = addTag(serializer, 141,String.valueOf(System.currentTimeMillis()).substring(0, 10));
			   			serializer  = addTag(serializer, 142,String.valueOf(amountToProceed));
			   			// A fixed literal, identical on every call, unlike the clock-based 141
			   			// written just above it.
			   			serializer  = addTag(serializer, 143,"20140814142502-0600");
		   			}
		   		}else if(processing_result==PROCESSING_DECLINED){
		   			// Declined keeps the ID but writes 141 empty and 142 as the int 0, whatever
		   			// amountToProceed was.
		   			serializer  = addTag(serializer, 140,id);
		   			serializer  = addTag(serializer, 141,"");
		   			serializer  = addTag(serializer, 142, 0);
		   		}
	   		}else if(type==TYPE_ERROR){
			   	serializer = addTag(serializer, 146,15);
			   	serializer = addTag(serializer, 145,"Demo Error");
		   	}
	   		serializer.endTag(null,cmd);
	   		serializer.endDocument();
	   		serializer.flush();
	   		fileos.close();
		} catch (Exception e) {
	   		LibLogging.writeLibLogError("Demo Processing", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Processing", values);
		return values;
	}
	
	/**
	 * On success it writes key 144 with Updated, the same body as the edit and activate builders.
	 */
	protected static String  getDemoResponseCardReaderActivation(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Card Reader Activation", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Card Reader Activation", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Updated");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Card Reader Activation", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Card Reader Activation", values);
		return values;
	}
	
	/**
	 * The only builder whose 144 text is Uploaded rather than Updated or Sent.
	 */
	protected static String  getDemoResponseSignatureUpload(Context mContext, String cmd, int type){
		File xml_file = null;
         try{
 			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
 		}catch (IOException e) {
 			LibLogging.writeLibLogError("Demo Signature Upload", "IOException - exception in createNewFile() method");
 		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Demo Signature Upload", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 144,"Uploaded");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Demo Signature Upload", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Demo Signature Upload", values);
		return values;
	}
	
	/**
	 * Serialises the fixed list from initList. Success writes three summary elements and then one
	 * element per transaction; TYPE_EMPTY writes the list-empty pair.
	 */
	protected static String getDemoResponseHistoryTransaction(Context mContext, String cmd, int type){
		File xml_file = null;
       try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("History Response List", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("History Response List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				// initList builds the list again on every call, so the dates in the output reflect
				// the time of this call.
				List<Transaction> list = initList();
				// 242 is the fixed int 2, 243 is the list size (18 for initList) and 244 is
				// getTotal over the same list, so the count and the total always describe the
				// entries that follow.
				serializer = addTag(serializer, 242, 2);
				serializer = addTag(serializer, 243, list.size());
				serializer = addTag(serializer, 244, getTotal(list));
				// Each transaction becomes one element named by LibManager.getKeysLabel(61),
				// holding twelve children in a fixed order.
				for(Transaction t:list){
					serializer.startTag(null, LibManager.getKeysLabel(61));
					// The compiler picks the addTag overload for each getter from its declared
					// return type. A long result goes through the date-formatting overload; an int
					// or boolean result is written as plain text.
					serializer = addTag(serializer, 263, t.getTransactionId());
					serializer = addTag(serializer, 210, t.getTransactionDate());
					serializer = addTag(serializer, 211, t.getTransactionType());
					// getTransactionCurrentState() and getCardInfo() must return non-null objects.
					// initList relies on the same thing when it calls setters on them directly.
					serializer = addTag(serializer, 212, t.getTransactionCurrentState().getState());
					serializer = addTag(serializer, 234, t.getCardInfo().getCardType());
					serializer = addTag(serializer, 236, t.getAuthorizationNumber());
					serializer = addTag(serializer, 235, t.getApprovalNumber());
					serializer = addTag(serializer, 219, t.getTransactionTotalAmount());
					serializer = addTag(serializer, 225, t.getCardInfo().getCardNumber());
					serializer = addTag(serializer, 248, t.getBatchNumber());
					serializer = addTag(serializer, 249,t.getRefundConfirmationDate());
					serializer = addTag(serializer, 250,t.getRefundConfirmationName());
					serializer.endTag(null, LibManager.getKeysLabel(61));
				}
			}else if(type==TYPE_EMPTY){
				serializer = addTag(serializer, 146,3);
				serializer = addTag(serializer, 145,"List Empty");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("History Response List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response History Response List", values);
		return values;
	}
	
	/**
	 * Writes the same document as getDemoResponseHistoryTransaction, built from a fresh initList;
	 * only the log labels differ.
	 */
	protected static String getDemoResponsePaymentTransaction(Context mContext, String cmd, int type){
		File xml_file = null;
       try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Payment Transaction Response List", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Payment Transaction Response List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				List<Transaction> list = initList();
				serializer = addTag(serializer, 242, 2);
				serializer = addTag(serializer, 243, list.size());
				serializer = addTag(serializer, 244, getTotal(list));
				for(Transaction t:list){
					serializer.startTag(null, LibManager.getKeysLabel(61));
					serializer = addTag(serializer, 263, t.getTransactionId());
					serializer = addTag(serializer, 210, t.getTransactionDate());
					serializer = addTag(serializer, 211, t.getTransactionType());
					serializer = addTag(serializer, 212, t.getTransactionCurrentState().getState());
					serializer = addTag(serializer, 234, t.getCardInfo().getCardType());
					serializer = addTag(serializer, 236, t.getAuthorizationNumber());
					serializer = addTag(serializer, 235, t.getApprovalNumber());
					serializer = addTag(serializer, 219, t.getTransactionTotalAmount());
					serializer = addTag(serializer, 225, t.getCardInfo().getCardNumber());
					serializer = addTag(serializer, 248, t.getBatchNumber());
					serializer = addTag(serializer, 249,t.getRefundConfirmationDate());
					serializer = addTag(serializer, 250,t.getRefundConfirmationName());
					serializer.endTag(null, LibManager.getKeysLabel(61));
				}
			}else if(type==TYPE_EMPTY){
				serializer = addTag(serializer, 146,3);
				serializer = addTag(serializer, 145,"List Empty");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Payment Transaction Response List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Payment Transaction Response List", values);
		return values;
	}
	
	/**
	 * On success it writes 554 as the int 0 and then 144 with Sent, in that order.
	 */
	protected static String getResponseDemoEmailNew(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Email New Response List", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Email New Response List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 554, 0);
				serializer = addTag(serializer, 144,"Sent");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Email New Response List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Email New Response List", values);
		return values;
	}
	
	/**
	 * On success it writes key 263 with the string 1. Key 263 is also the per-transaction ID
	 * element in the history and payment lists.
	 */
	protected static String getDemoResponseProcessTransactionInfo(Context mContext, String cmd, int type){
		File xml_file = null;
       try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Process Transaction Info Response List", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Process Transaction Info Response List", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 263, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Process Transaction Info Response List", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Process Transaction Info Response List", values);
		return values;
	}
	
	/**
	 * Same body as getDemoResponseProcessTransactionInfo, a single 263 element with 1, under its
	 * own log labels.
	 */
	protected static String getDemoTransactionRefund(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Transactiion Refund", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Transactiion Refund", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 263, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Transactiion Refund", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Transactiion Refund", values);
		return values;
	}
	
	/**
	 * On success it writes key 2000 with the string 1. All seven remove builders that follow
	 * produce this same body.
	 */
	protected static String getDemoResponseAdministratorRemove(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Administrator Remove Response", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Administrator Remove Response", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 2000, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Administrator Remove Response", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Administrator Remove Response", values);
		return values;
	}
	
	/**
	 * Same 2000 body as the administrator remove builder; only the log labels change.
	 */
	protected static String getDemoResponseAgentRemove(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Agent Remove Response", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Agent Remove Response", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 2000, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Agent Remove Response", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Agent Remove Response", values);
		return values;
	}
	
	/**
	 * Identical document to the other remove builders; success is just key 2000 with 1.
	 */
	protected static String getDemoResponseMerchantRemove(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Merchant Remove Response", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Merchant Remove Response", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 2000, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Merchant Remove Response", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Merchant Remove Response", values);
		return values;
	}
	
	/**
	 * Same shape as the other remove builders, logged under the merchant-user remove labels.
	 */
	protected static String getDemoResponseMerchantUserRemove(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Merchant User Remove Response", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Merchant User Remove Response", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 2000, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Merchant User Remove Response", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Merchant User Remove Response", values);
		return values;
	}
	
	/**
	 * Same 2000 body; it has no empty-list branch, so TYPE_EMPTY gives a root element with no
	 * children.
	 */
	protected static String getDemoResponseProcessTransactionRemove(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Process Transaction Remove Response", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Process Transaction Remove Response", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 2000, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Process Transaction Remove Response", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Process Transaction Remove Response", values);
		return values;
	}
	
	/**
	 * Same single-element success body as the other remove builders.
	 */
	protected static String getDemoResponseTerminalRemove(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Terminal Remove Response", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Terminal Remove Response", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 2000, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Terminal Remove Response", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Terminal Remove Response", values);
		return values;
	}
	
	/**
	 * Last of the remove builders, with the same 2000 body and its own log labels.
	 */
	protected static String getDemoResponseCardReaderRemove(Context mContext, String cmd, int type){
		File xml_file = null;
	   try{
			 xml_file = File.createTempFile("demo_response.xml",null,mContext.getCacheDir());
		}catch (IOException e) {
			LibLogging.writeLibLogError("Card Reader Remove Response", "IOException - exception in createNewFile() method");
		}
		FileOutputStream fileos = null;
		try{
		  fileos = new FileOutputStream(xml_file);
		}catch(FileNotFoundException e){
			LibLogging.writeLibLogError("Card Reader Remove Response", "FileNotFoundException - can't create FileOutputStream");
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, null);
			serializer.startTag(null,cmd);
			if(type==TYPE_SUCCESS){
				serializer = addTag(serializer, 2000, "1");
			}else if(type==TYPE_ERROR){
				serializer = addTag(serializer, 146,15);
				serializer = addTag(serializer, 145,"Demo Error");
			}
			serializer.endTag(null,cmd);
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			LibLogging.writeLibLogError("Card Reader Remove Response", "Exception - error occurred while creating xml file");
		}
		String values =LibEntryControl.getContents(xml_file);
		LibLogging.writeLibLogError("Response Card Reader Remove Response", values);
		return values;
	}
	
	/**
	 * Writes one element named LibManager.getKeysLabel(cmd) containing value as text, which the
	 * serializer escapes. It returns the serializer it was given, so the reassignment at each call
	 * site keeps the same object. The label is looked up twice, so it must be the same both times
	 * for the end tag to match.
	 */
	private static XmlSerializer addTag(XmlSerializer serializer,int cmd, String value){
		try {
			serializer.startTag(null, LibManager.getKeysLabel(cmd));
			serializer.text(value);
			serializer.endTag(null, LibManager.getKeysLabel(cmd));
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
	 * String.valueOf writes plain decimal with no grouping, for example 15 as 15 and -3 as -3.
	 */
	private static XmlSerializer addTag(XmlSerializer serializer,int cmd, int value){
		try {
			serializer.startTag(null, LibManager.getKeysLabel(cmd));
			serializer.text(String.valueOf(value));
			serializer.endTag(null, LibManager.getKeysLabel(cmd));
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
	 * String.valueOf writes lowercase true or false.
	 */
	private static XmlSerializer addTag(XmlSerializer serializer,int cmd, boolean value){
		try {
			serializer.startTag(null, LibManager.getKeysLabel(cmd));
			serializer.text(String.valueOf(value));
			serializer.endTag(null, LibManager.getKeysLabel(cmd));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serializer;
	}
	
	// Long values are treated as timestamps and written as formatted dates
	private static XmlSerializer addTag(XmlSerializer serializer,int cmd, long value){
		// The text comes from LibEntryControl.parseDate rather than String.valueOf, so a long such
		// as 0L is still rendered through parseDate instead of appearing as the digit 0.
		try {
			serializer.startTag(null, LibManager.getKeysLabel(cmd));
			serializer.text(LibEntryControl.parseDate(value));
			serializer.endTag(null, LibManager.getKeysLabel(cmd));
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
	 * Adds getTransactionTotalAmount of each entry into an int and returns 0 for an empty list.
	 * initList never sets an amount, so the demo total depends on the amount a new Transaction
	 * starts with.
	 */
	public static int getTotal(List<Transaction> list){
		int total = 0;
		for(Transaction t: list ){
			total += t.getTransactionTotalAmount();
		}
		return total;
	}
	
	/**
	 * Builds 18 entries, each a new Transaction assigned to t before it is filled, so no two list
	 * entries share an object. Each date comes from the clock at the moment its entry is built.
	 */
	public static List<Transaction> initList(){
		List<Transaction> list = new ArrayList<Transaction>();
		Transaction t = new Transaction();
		// The first three entries differ in transaction type (2, 1, 0) and card type; every entry
		// after them uses type 0.
		t.setTransactionId("T123456789");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(2);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("715428364");
		t.getCardInfo().setCardNumber("123456XX1234");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		// 0L here is still rendered by the long addTag overload through parseDate when the list is
		// serialised.
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T546456730");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(1);
		// State 7 appears only on the second, third and fourth entries; every other entry uses
		// state 0.
		t.getTransactionCurrentState().setState(7);
		t.getCardInfo().setCardType("MC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("84721358");
		t.getCardInfo().setCardNumber("123456XX1235");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653314");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(7);
		t.getCardInfo().setCardType("AX");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		// This entry and the next are the only ones with a clock-based refund confirmation date;
		// all the others use 0L.
		t.setRefundConfirmationDate(System.currentTimeMillis());
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653342");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(7);
		t.getCardInfo().setCardType("AX");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(System.currentTimeMillis());
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653453");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("AX");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		// The ID T748653389 recurs in nine entries, so the list is not keyed by ID and any lookup
		// by ID would find several matches.
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		// The only entry with an empty approval number.
		t.setApprovalNumber("");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653334");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653354");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653332");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653365");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		
		t = new Transaction();
		t.setTransactionId("T748653389");
		t.setTransactionDate(System.currentTimeMillis());
		t.setTransactionType(0);
		t.getTransactionCurrentState().setState(0);
		t.getCardInfo().setCardType("VC");
		t.setAuthorizationNumber("");
		t.setApprovalNumber("94672831");
		t.getCardInfo().setCardNumber("123456XX1236");
		t.setBatchNumber("0");
		t.setRefundConfirmationName("");
		t.setRefundConfirmationDate(0L);
		list.add(t);
		// A new mutable ArrayList on each call, so changes a caller makes never reach later calls.
		return list;
	}
}
