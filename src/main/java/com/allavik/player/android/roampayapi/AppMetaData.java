package com.allavik.player.android.roampayapi;

import com.allavik.util.Nvp;

import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

/**
 * Represents the meta data associated with an application created
 * through the Roam developers interface.  Typically this data is
 * returned by a call to fetch application meta data using
 * queryApps command.
 * 
 * <pre>
 * <b>Interesting Methods</b>
 * <i>getVersion());</i>         - An app may have multiple versions and each version a different
 *                                 guid. (This is not to be confused with the version number of the
 *                                 API).
 * <i>getGuid()</i>              - Used for other API calls.
 * <i>getName())</i>             - Human readable name associated with the app.
 * <i>toString()</i>             - Some nice human readable output.
 * <i>getRequestNewKeys())</i>   - Always defaults to false.
 * <i>setMachineIdentifier())</i>  
 * <i>setPhoneNumber())</i>
 * <i>setOsVersion())</i>
 * </pre>
 * 
 */
public class AppMetaData implements Serializable
{
	private static final long serialVersionUID = 4446009076054054071L;
	
	static final String APP_META_DATA_KEY = "com.allavik.player.android.AppMetadata";

	private String          guid;
	private int             version;
	private String          name;
	private String          phoneNumber;
	private String          osName;
	private String          osVersion;
	private String          machineIdentifier;
	private String          requestNewKeys;
	
	private static final char GUID_VERSION_DIVIDER = '-';
	
	/**
	 * Resulting data from queryApps api call is converted into this class.
	 * 
	 * @param qs
	 */
	public AppMetaData(String qs)
	{
		load(qs);
	}
	
	private void load(String qs)
	{						
		Nvp n    = Nvp.load(qs);
		Object obj = n.getValue();
		name  = new String(Base64.decodeBase64(obj.toString().getBytes()));
		guid = n.getName();
		int gvd = guid.lastIndexOf(GUID_VERSION_DIVIDER);
		version = Integer.parseInt(guid.substring(gvd+1));
		guid = guid.substring(0, gvd);
	}
	
	/**
	 * Creates the meta data from the guid, name and version information;
	 * the remaining values are seeded with defaults.
	 * 
	 * @param guid
	 * @param version
	 * @param name
	 */
	public AppMetaData(String guid, int version, String name)
	{
		this.guid               = guid;
		this.version            = version;
		this.name               = name;
		
		// Seeded with default data
		this.osName             = "Android";
		this.osVersion          = "";
		this.phoneNumber        = "";
		this.machineIdentifier  = "";
		this.requestNewKeys     = "false";
	}
	
	/**
	 * Returns guid.
	 * @return
	 */
	public String getGuid() { return guid; }
	
	public String getName() { return name; }
	
	public int getVersion() { return version; }
	
	public String getOsName() { return osName; }
	
	public String getOsVersion() { return osVersion; }
	
	public String getMachineIdentifier() { return machineIdentifier; }
	
	public String getPhoneNumber() { return phoneNumber; }
	
	public String getRequestNewKeys() { return requestNewKeys; }
	
	public String toString()
	{
		return getName() + " v" + version;
	}
	
	public String toNvpString()
	{
		return this.getGuid() + "-" + this.getVersion() + '=' + new String(Base64.encodeBase64(getName().getBytes()));
	}
	
	/**
	 * Because the AppMetadata is generally used to initiate a session and
	 * register the service, this method can be used to modify the value
	 * after the session has been initialized.
	 */
	public void setPhoneNumber(String newPhoneNumber)
	{
		phoneNumber = newPhoneNumber;
	}
	
    /**
     * Because the AppMetadata is generally used to initiate a session and
     * register the service, this method can be used to modify the value
     * after the session has been initialized.
     */
    public void setOsVersion(String newOsVersion)
    {
        osVersion = newOsVersion;
    }

	
	/**
	 * Sets the machine identifier, e.g. the Android id.
	 * 
	 * @param androidId
	 */
    public void setMachineIdentifier(String androidId) { machineIdentifier = androidId; }
}
