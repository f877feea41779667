/*
 * Stores the app's settings as an XML file in the app's private internal storage. read() opens the
 * file, first copying a bundled raw resource into place if the file is missing, and ConfigReader
 * streams it into a Config: flags, a lockout counter and time, and a list of Groups of Apps.
 * write() turns a Config back into XML through ConfigWriter. Reader and writer take tag and
 * attribute names from the same string resources and use the same value encodings and date format,
 * so a written file reads back to the same values. The helper keeps the last Config read or
 * written in mConfig, which is null until one of those calls succeeds.
 */
package com.tallemex.tranair.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The lint suppression concerns date formatting; the format in use comes from lockoutTimeFormat,
 * which fixes the locale.
 */
@SuppressLint("SimpleDateFormat")
public class ConfigHelper {
	
	/**
	 * The same name is used for the existence check before reading and for every open of the file
	 * for reading or writing.
	 */
	private static final String CONFIG_FILE_NAME="config.xml";
	private static String CONFIG_FILE_VERSION="2.0";
	private static final String CONFIG_FILE_START_TAG_NAME = "config";
	
	private final Context mContext;
	private Config mConfig;
	
	
	/**
	 * A named set of apps with a default flag and a restricted flag; ConfigReader builds these
	 * from group tags, and ConfigWriter writes one group tag for each.
	 */
	public static class Group
	{
		private boolean mRestricted = false;      // Indicates whether apps of this group are restricted
        private boolean mDefault = false;             // Indicates that this is the default group
        private String mName = "";                  // The name of this group
        // Contains a collection of App objects.
        // Key is a combination of App package name + "." + App display name
        private final Hashtable<String, App> mApps = new Hashtable<String, App>();
        
        Group() {}
        
        /**
         * @return the mRestricted
         */
        public boolean isRestricted() 
        {
			return mRestricted;
		}
		/**
		 * @param restricted the mRestricted to set
		 */
		public void setRestricted(boolean restricted) 
		{
			this.mRestricted = restricted;
		}
		/**
		 * @return the mDefault
		 */
		public boolean isDefault() 
		{
			return mDefault;
		}
		/**
		 * @param def the mDefault to set
		 */
		public void setDefault(boolean def) 
		{
			this.mDefault = def;
		}
		/**
		 * @return the mName
		 */
		public String getName() 
		{
			return mName;
		}
		/**
		 * @param name the mName to set
		 */
		public void setName(String name) 
		{
			this.mName = name;
		}
		/**
		 * Builds the same key that setApp stores under, so package "a.b" with display name "Notes"
		 * is looked up as "a.b.Notes".
		 */
		public App getApp(String packageName, String appName)
		{
			String key = packageName + "." + appName;
			return mApps.get(key);
		}
		
		/**
		 * Keeps the first App stored for a key; a later App with the same package and display name
		 * is ignored, flags included. Package "a.b" with name "c.Notes" and package "a.b.c" with
		 * name "Notes" both give "a.b.c.Notes", so they count as the same app here.
		 */
		public void setApp(App aApp)
		{
			App tempApp = getApp(aApp.getPackageName(),aApp.getDisplayName());
			if(tempApp == null) // does not already have this app, so add it
			{
				mApps.put(aApp.getPackageName() + "." + aApp.getDisplayName(),aApp);
			}
		}
		
		/**
		 * Removing a key that is not present leaves the table unchanged.
		 */
		public void removeApp(String packageName, String appName)
		{
			String key = packageName + "." + appName;
			mApps.remove(key);
		}
		
		/**
		 * Hashtable enumeration order is not insertion order, so ConfigWriter may write a group's
		 * apps in a different order from the one they were read in.
		 */
		public Enumeration<App> getApps()
		{
			return mApps.elements();
		}
	}
	
	/**
	 * One app, identified by package name plus display name; Groups store it under that pair, and
	 * its natural order sorts by label.
	 */
	public static class App implements Comparable<App>
	{
		private String mDisplayName = "";  // The display name of the app
		private String mPackageName = "";  // The package name of the app
		private boolean mRestricted = false;    // true indicates app is restricted
		
		private ResolveInfo mInfo = null;
		
		/**
		 * Returning the label lets views that call toString show the app's display name.
		 */
		public String toString()
		{
			return mDisplayName;
		}
		
		/**
		 * Returns null when either argument is null. The info must come from an activity query,
		 * because activityInfo is dereferenced to get the package name.
		 */
		public static App create(PackageManager pm, ResolveInfo info)
		{
			App retApp = null;
			if(pm != null && info != null)
			{
				retApp = new App();
				
				retApp.setInfo(info);
				// loadLabel resolves the label through the PackageManager, so the display name is
				// the label the system shows for that activity.
				retApp.setDisplayName(info.loadLabel(pm).toString());
				retApp.setPackageName(info.activityInfo.packageName);
			}
			return retApp;
		}
		
		/**
		 * @return the resolve info
		 */
		public ResolveInfo getInfo() 
		{
			return mInfo;
		}
		/**
		 * @param info the resolve info to set
		 */
		public void setInfo(ResolveInfo info) 
		{
			this.mInfo = info;
		}
		/**
		 * @return the name
		 */
		public String getDisplayName() 
		{
			return mDisplayName;
		}
		/**
		 * @param displayName the name to set
		 */
		public void setDisplayName(String displayName) 
		{
			this.mDisplayName = displayName;
		}
		/**
		 * @return the mPackageName
		 */
		public String getPackageName() 
		{
			return mPackageName;
		}
		/**
		 * @param packageName the mPackageName to set
		 */
		public void setPackageName(String packageName) 
		{
			this.mPackageName = packageName;
		}
		/**
		 * @return the mRestricted
		 */
		public boolean isRestricted() 
		{
			return mRestricted;
		}
		/**
		 * @param mRestricted the mRestricted to set
		 */
		public void setRestricted(boolean mRestricted) 
		{
			this.mRestricted = mRestricted;
		}
		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(App another) 
		{
			// Compares labels ignoring case, so "alarm" sorts before "Browser". Two apps with
			// equal labels but different packages compare as 0.
			return mDisplayName.compareToIgnoreCase(another.getDisplayName());
		}		
	}
	
	/**
	 * The whole settings record that read() returns and write() saves; ConfigWriter reads its
	 * version and password fields directly.
	 */
	public static class Config
	{
		private String mVersion;
		private String mAdminPassword;
		private boolean mInitialUse;
		private boolean mRestriction;
		private boolean mAutoStart;
		private boolean mSandbox;
		private List<Group> mGroups;
		private int mFailedAuthenticationCount;
		private Date mFailedAuthenticationTime;
		
		Config()
		{
			// Defaults for a document without these attributes: version "1.0", restriction and
			// auto-start on, first use pending, sandbox off. The failed count starts at 0 and the
			// failed time at null through field defaults.
			mVersion = "1.0";
			mAdminPassword = "";
			mInitialUse = true;
			mRestriction = true;
			mAutoStart = true;
			mSandbox = false;
			mGroups = new ArrayList<Group>();
		}

		/**
		 * @return the mVersion
		 */
		public String getVersion() 
		{
			return mVersion;
		}

		/**
		 * @param version the mVersion to set
		 */
		public void setVersion(String version) 
		{
			this.mVersion = version;
		}

		/**
		 * @return the mAdminPassword
		 */
		public String getAdminPassword() 
		{
			return mAdminPassword;
		}

		/**
		 * @param adminPassword the mAdminPassword to set
		 */
		public void setAdminPassword(String adminPassword) 
		{
			this.mAdminPassword = adminPassword;
		}

		/**
		 * @return the mInitialUse
		 */
		public boolean isInitialUse() 
		{
			return mInitialUse;
		}

		/**
		 * @param initialUse the mInitialUse to set
		 */
		public void setInitialUse(boolean initialUse) 
		{
			this.mInitialUse = initialUse;
		}
		
		/**
		 * @param restriction the mRestriction to set
		 */
		public void setRestriction(boolean restriction) 
		{
			this.mRestriction = restriction;
		}
		
		/**
		 * @return the mRestriction
		 */
		public boolean isRestricted() 
		{
			return mRestriction;
		}

		/**
		 * @return the mGroups
		 */
		public ArrayList<Group> getGroups() 
		{
			// The cast assumes the list is an ArrayList. The constructor and ConfigReader both
			// store one, so a caller of setGroups must also pass an ArrayList, or this getter
			// throws ClassCastException.
			return (ArrayList<Group>) mGroups;
		}

		/**
		 * @param groups the mGroups to set
		 */
		public void setGroups(List<Group> groups) 
		{
			this.mGroups = groups;
		}

		/**
		 * @return the mAutoStart
		 */
		public boolean isAutoStartEnabled() 
		{
			return mAutoStart;
		}

		/**
		 * @param autoStart the mAutoStart to set
		 */
		public void setAutoStart(boolean autoStart) 
		{
			this.mAutoStart = autoStart;
		}

		/**
		 * @return the mSandbox
		 */
		public boolean isSandboxEnabled() 
		{
			return mSandbox;
		}

		/**
		 * @param sandbox the mSandbox to set
		 */
		public void enableSandbox(boolean sandbox) 
		{
			this.mSandbox = sandbox;
		}
		
		/**
		 * @param count the mFailedAuthenticationCount to set
		 */
		public void setFailedAuthenticationCount(int count) 
		{
			this.mFailedAuthenticationCount = count;
		}
		
		/**
		 * @return the mFailedAuthenticationCount
		 */
		public int getFailedAuthenticationCount() 
		{
			return mFailedAuthenticationCount;
		}
		
		/**
		 * @param time the mFailedAuthenticationTime to set
		 */
		public void setFailedAuthenticationTime(Date time) 
		{
			this.mFailedAuthenticationTime = time;
		}
		
		/**
		 * @return the mFailedAuthenticationTime
		 */
		public Date getFailedAuthenticationTime() 
		{
			return mFailedAuthenticationTime;
		}
	
	}
	
	public static class ConfigException extends Exception
	{
		/**
		 * Carries only a message; the reader and writer copy the underlying exception's stack
		 * trace onto it instead of chaining a cause.
		 */
		private static final long serialVersionUID = -8510996997190129408L;

		public ConfigException(String error)
        {
            super(error);
        }
	}
	
	/**
	 * The context is needed for the file API, the raw resource and the string resources that hold
	 * the XML names.
	 */
	public ConfigHelper(Context context)
	{
		mContext=context;
		mConfig = null;
	}
	
	public Config getConfig()
	{
		return mConfig;
	}
	
	public void setConfig(Config config)
	{
		mConfig = config;
	}
	
	/**
     * Opens and returns an <code>InputStream</code> into the configuration file.
     * @throws IOException
     */
    private FileInputStream openConfigForReading() throws IOException
    {
        // If there is no configuration file in internal storage yet,
        // copy the master configuration file there first
        String[] files = mContext.fileList();

        // fileList gives the names of the files in the app's private directory, so the check below
        // matches the exact file name.
        List<String> fileList = Arrays.asList(files);

        boolean exists = fileList.contains(CONFIG_FILE_NAME);

        if (!exists)
        {
            // Seeds the file from the raw resource, so a first read parses the bundled defaults
            // and not an empty stream.
            rawToInternalStorage();
        }

        FileInputStream input = null;

        input = mContext.openFileInput(CONFIG_FILE_NAME);

        return input;
    }
    
    /**
     * Copies the configuration file "config.xml" from res/raw to internal storage.
     */
    private void rawToInternalStorage() throws IOException
    {
        // config.xml is a text file in the raw directory
        InputStream is = mContext.getResources().openRawResource(R.raw.config);

        // The resource is read byte by byte into this buffer and then written out in one call.
        StringBuffer strContent = new StringBuffer("");
        int ch;

        try
        {
            // read the next character
            while ((ch = is.read()) != -1)
            {
                // Each byte becomes one char here; getBytes later turns the text back into bytes
                // with the platform's default charset.
                strContent.append((char) ch);
            }
        }
        finally
        {
            // Closing in finally releases the resource stream even if a read throws, before any
            // output file is opened.
            is.close();
        }

        // write this out to internal storage
        FileOutputStream fos = mContext.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        try
        {
            // MODE_PRIVATE replaces any existing contents, so the file ends up as exactly the raw
            // resource text.
            fos.write(strContent.toString().getBytes());
        }
        finally
        {
            fos.close();
        }
    }
    
    /**
     * Opens and returns an <code>OutputStream</code> into the configuration file.
     */
    private FileOutputStream openConfigForWriting() throws IOException
    {
        FileOutputStream fos = null;
        
        // if the app's internal storage is empty then the config file is likewise gone,
        // so restore it from res/raw first.
        if(mContext.fileList().length <= 0)
        {
        	// Runs only when the private directory has no files at all. If other files exist but
        	// the config file does not, openFileOutput below creates it empty.
        	rawToInternalStorage();
        }

        // We'll allow an exception to be thrown if we cannot write to the file.
        try
        {
            // MODE_PRIVATE truncates the file, so whatever ConfigWriter writes becomes the whole
            // file.
            fos = mContext.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException fnfe)
        {
            // Rethrown unchanged so write() reports it as an IOException to its caller.
            throw fnfe;
        }

        return fos;
    }
	
	/**
	 * The failed-authentication time's format in the file, the same for the writer and the
	 * reader whatever the device's locale: the short US date and time.
	 */
	private static DateFormat lockoutTimeFormat()
	{
		// A new instance for each call, so no DateFormat is shared between callers. The short
		// style has no seconds, so a time read back has lost its seconds.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
	}

	/**
     * Reads the configuration file and parses the contents.
     * @throws IOException The configuration file could not be opened.
     */
	public Config read() throws IOException, ConfigException, ParseException
	{
		// May create the file from the raw resource first; an IOException from that copy or from
		// opening leaves mConfig unchanged.
		FileInputStream fis = openConfigForReading();
		
		try
		{
			ConfigReader cr = new ConfigReader(mContext);
			// mConfig is replaced only when parsing finishes; a ConfigException or ParseException
			// leaves the previous value in place.
			mConfig = cr.parse(fis);
		}		
		catch(ConfigException ce)
		{
			throw ce;
		}
		finally
		{
			// The stream is closed on every path, including after a parse failure.
			fis.close();
		}
		
		return mConfig;
	}
	
	/**
     * Writes the configuration to the configuration file.
     * @param cfg
     * @throws IOException
     * @throws ConfigException
     */
    public void write(Config cfg) throws IOException, ConfigException
    {
        // Opening truncates the existing file, so the old contents are gone before ConfigWriter
        // starts.
        FileOutputStream fos = openConfigForWriting();

        if (fos == null)
        {
            throw new IOException();
        }

        try
        {
            ConfigWriter cw = new ConfigWriter(mContext);
            // ConfigWriter builds the whole document in memory and only then writes it to fos.
            cw.writeXml(fos, cfg);
            
            // Cached only after writeXml returns, so a failed write leaves the previous mConfig.
            mConfig = cfg;
        }
        catch (ConfigException ce)
        {
            throw ce;
        }
        finally
        {
            fos.close();
        }
    }
	
    /**
     * Reads the configuration file into memory.
     */
    private static class ConfigReader
    {
        private final Context mContext;

        ConfigReader(Context context)
        {
            mContext = context;
        }

        /**
         * Returns null for a null stream. Otherwise the Config is created at the document start,
         * filled from the tags, and returned when the config end tag or the document end is
         * reached.
         */
        public Config parse(InputStream is) throws ConfigException, ParseException
        {
            Config cfg = null;

            if (is != null)
            {
                XmlPullParser xpp = Xml.newPullParser();
                int eventType;
                try
                {
                    // A null encoding lets the parser work out the encoding from the input itself.
                    xpp.setInput(is, null);
                    eventType = xpp.getEventType();
                    
                    // These names must be the same resources that ConfigWriter uses, or a saved
                    // file will not read back.
                    String ConfigTagName = mContext.getString(R.string.Config_File_Start_Tag_Name);
        			String VersionAttName = mContext.getString(R.string.Config_File_Version_Att_Name);
        			String AdminPasswordAttName = mContext.getString(R.string.Config_File_Admin_Password_Att_Name);
        			String InitialUseAttName = mContext.getString(R.string.Config_File_initial_Att_Name);
        			String RestrictionAttName = mContext.getString(R.string.Config_File_restriction_Att_Name);
        			String AutoStartAttName = mContext.getString(R.string.Config_File_Auto_Start_Att_Name);
        			String SandboxAttName = mContext.getString(R.string.Config_File_Sandbox_Att_Name);
        			String FailedAuthenticationCountAttName = mContext.getString(R.string.Config_File_Failed_Authentication_Count);
        			String FailedAuthenticationTimeAttName = mContext.getString(R.string.Config_File_Failed_Authentication_Time);
                   	
        			String AppGroupsTagName = mContext.getString(R.string.Config_File_App_Groups_Tag_Name);
                   	String AppGroupTagName = mContext.getString(R.string.Config_File_App_Group_Tag_Name);
                   	String AppTagName = mContext.getString(R.string.Config_File_App_Tag_Name);
                   	
                   	String GroupDefaultAttName = mContext.getString(R.string.Config_File_Group_Default_Att_Name);
                   	String GroupNameAttName = mContext.getString(R.string.Config_File_Group_Name_Att_Name);
                   	String GroupRestrictedAttName = mContext.getString(R.string.Config_File_Group_Restricted_Att_Name);
                   	
                   	String AppDisplayNameAttName = mContext.getString(R.string.Config_File_App_Display_Name_Att_Name);
                   	String AppRestrictedAttName = mContext.getString(R.string.Config_File_App_Restricted_Att_Name);
                   	String AppPackageNameAttName = mContext.getString(R.string.Config_File_App_Package_Name_Att_Name);
                   	
                   	// Counts the group end tags seen so far, which is the index of the group whose
                   	// tag is open. In the first group it is 0, so apps go to groups[0]; after its
                   	// end tag it is 1, the index the second group gets when it is added.
                   	int currGroupIndex = 0;
                    
                    // Becomes false at the config end tag, so anything after that element is never
                    // parsed.
                    boolean shouldContinue = true;
                    while (eventType != XmlPullParser.END_DOCUMENT && shouldContinue)
                    {
                        String name = xpp.getName();
                        switch (eventType)
                        {                            
                            case XmlPullParser.START_DOCUMENT:
                            	
                            	// The parser reports the document start first, so cfg exists
                            	// before any START_TAG case below uses it.
                            	cfg = new Config();
                            	
                                break;

                            case XmlPullParser.START_TAG:

                                // Tag and attribute names are matched ignoring case, but the
                                // values below are compared case-sensitively.
                                if (name.equalsIgnoreCase(ConfigTagName))
                                {
                                    // parse the attributes
                                    int attCount = xpp.getAttributeCount();
                                    for (int i = 0; i < attCount; i++)
                                    {
                                        String attribute = xpp.getAttributeName(i);
                                        
										if (attribute.equalsIgnoreCase(VersionAttName))
										{
			                                cfg.setVersion(xpp.getAttributeValue(i));
										}
										else if (attribute.equalsIgnoreCase(AdminPasswordAttName))
										{
			                                cfg.setAdminPassword(xpp.getAttributeValue(i));
										}
										else if (attribute.equalsIgnoreCase(InitialUseAttName))
										{
			                                // Only "1" means true; "0", an empty value or anything
			                                // else gives false.
			                                cfg.setInitialUse(xpp.getAttributeValue(i).equals("1"));
										}
										else if (attribute.equalsIgnoreCase(RestrictionAttName))
										{
			                                // Only the exact lowercase "on" enables the flag, so
			                                // "ON" or "off" both give false; auto-start and
			                                // sandbox below follow the same rule.
			                                cfg.setRestriction(xpp.getAttributeValue(i).equals("on"));
										}
										else if (attribute.equalsIgnoreCase(AutoStartAttName))
										{
			                                cfg.setAutoStart(xpp.getAttributeValue(i).equals("on"));
										}
										else if(attribute.equalsIgnoreCase(SandboxAttName))
										{
			                                cfg.enableSandbox(xpp.getAttributeValue(i).equals("on"));
										}
										else if(attribute.equalsIgnoreCase(FailedAuthenticationCountAttName))
										{
			                                // A value that is not a number throws
			                                // NumberFormatException, which none of the catches
			                                // below handle, so it leaves read() as is.
			                                cfg.setFailedAuthenticationCount(Integer.parseInt(xpp.getAttributeValue(i)));
										}
										else if(attribute.equalsIgnoreCase(FailedAuthenticationTimeAttName))
										{
											String timeStr = xpp.getAttributeValue(i);
											// After trimming, an empty value means no lockout time
											// is stored and sets null, matching the empty string
											// that ConfigWriter writes for null.
											timeStr = timeStr.trim();
											if(timeStr.length()==0 || timeStr.equalsIgnoreCase(""))
											{
												cfg.setFailedAuthenticationTime(null);
											}
											else
											{
												// A value not in the short US format throws
												// ParseException, which parse declares and passes
												// out through read().
												Date tDate = lockoutTimeFormat().parse(timeStr);
												cfg.setFailedAuthenticationTime(tDate);
											}
											
										}
                                    }                                    
                                }
                                
                                else if (name.equalsIgnoreCase(AppGroupsTagName))
                                {                                	
                                    // Each groups tag starts a new empty list, so groups from an
                                    // earlier groups tag are discarded.
                                    ArrayList<Group> groups = new ArrayList<Group>();                                    
                                    cfg.setGroups(groups);                                    
                                }
                                else if (name.equalsIgnoreCase(AppGroupTagName))
                                {
                                	ArrayList<Group> groups = cfg.getGroups();
                                    if (groups == null)
                                    {
                                        String error = mContext.getString(R.string.Error_Config_File_Is_Corrupt);
                                        error += "\nFile does not have groups tag.";
                                        throw new ConfigException(error);
                                    }

                                    // Attributes missing from the tag keep the Group defaults:
                                    // empty name, not default, not restricted.
                                    Group group = new Group();

                                    int attCount = xpp.getAttributeCount();
                                    for (int i = 0; i < attCount; i++)
                                    {
                                        String attribute = xpp.getAttributeName(i);

                                        if (attribute.equalsIgnoreCase(GroupDefaultAttName))
                                        {
                                            group.setDefault(xpp.getAttributeValue(i).equals("1"));
                                        }
                                        else if (attribute.equalsIgnoreCase(GroupNameAttName))
                                        {
                                            group.setName(xpp.getAttributeValue(i));
                                        }
                                        else if (attribute.equalsIgnoreCase(GroupRestrictedAttName))
                                        {
                                            group.setRestricted(xpp.getAttributeValue(i).equals("1"));
                                        }
                                    }

                                    // Groups are added in file order, so a group's index matches
                                    // the count that currGroupIndex will have while its tag is
                                    // open.
                                    groups.add(group);
                                }
                                else if (name.equalsIgnoreCase(AppTagName))
                                {
                                	ArrayList<Group> groups = cfg.getGroups();
                                    //If there are no App Group tags, then the file is incorrect.
                                    if (groups == null || currGroupIndex >= groups.size())
                                    {
                                        String error = mContext.getString(R.string.Error_Config_File_Is_Corrupt);
                                        error += "\nFile does not have groups tag.";
                                        throw new ConfigException(error);
                                    }

                                    // An app tag outside every group tag either fails the check
                                    // above or, when groups remain ahead of the index, is added to
                                    // the group at currGroupIndex.
                                    Group group = groups.get(currGroupIndex);
                                    App app = new App();

                                    int attCount = xpp.getAttributeCount();
                                    for (int i = 0; i < attCount; i++)
                                    {
                                        String attribute = xpp.getAttributeName(i);

                                        if (attribute.equalsIgnoreCase(AppDisplayNameAttName))
                                        {
                                            app.setDisplayName(xpp.getAttributeValue(i));
                                        }
                                        else if (attribute.equalsIgnoreCase(AppRestrictedAttName))
                                        {
                                            app.setRestricted(xpp.getAttributeValue(i).equals("1"));
                                        }
                                        else if (attribute.equalsIgnoreCase(AppPackageNameAttName))
                                        {
                                            app.setPackageName(xpp.getAttributeValue(i));
                                        }
                                        
                                    }
                                    // An app with the same package and display name as one already
                                    // in the group is dropped by setApp.
                                    group.setApp(app);
                                }
                                
                                break;
                                
                            case XmlPullParser.END_TAG:

                                if (name.equalsIgnoreCase(ConfigTagName))
                                {
                                    // Stops the loop here instead of waiting for END_DOCUMENT.
                                    shouldContinue = false;
                                }
                                else if (name.equalsIgnoreCase(AppGroupTagName))
                                {
                                    // Moves the index on, so the next group tag's apps go into the
                                    // next group in the list.
                                    currGroupIndex++;
                                }

                                break;

                            default:

                                break;
                        }

                        eventType = xpp.next();
                    }
                }
                catch (XmlPullParserException e)
                {
                    // Malformed XML is reported as a corrupt file; the original stack trace is
                    // copied over but the original exception is not attached.
                    String error = mContext.getString(R.string.Error_Config_File_Is_Corrupt);
                    ConfigException ce = new ConfigException(error);
                    ce.setStackTrace(e.getStackTrace());
                    throw ce;
                }
                catch (IndexOutOfBoundsException e)
                {
                    // Covers attribute index lookups that go past the tag's attribute count.
                    String error = mContext.getString(R.string.Error_Config_File_Is_Corrupt);
                    error += "\nProblem in tag attributes.";
                    ConfigException ce = new ConfigException(error);
                    ce.setStackTrace(e.getStackTrace());
                    throw ce;
                }                
                catch (IOException e)
				{
                	// An IOException while the parser reads the stream is also reported as a
                	// corrupt file.
                	String error = mContext.getString(R.string.Error_Config_File_Is_Corrupt);
                    ConfigException ce = new ConfigException(error);
                    ce.setStackTrace(e.getStackTrace());
                    throw ce;
				}
            }

            // Null only when the stream was null; a started document always yields a Config here.
            return cfg;
        }
    }
    
    /**
     * Writes the in-memory configuration to the file.
     */
    private static class ConfigWriter
    {
        private final Context mContext;

        ConfigWriter(Context context)
        {
            mContext = context;
        }

        /**
         * Writes the app configuration to internal storage.
         * @param os Output stream to write to
         * @param cfg The configuration in memory.
         * @throws ConfigException The configuration file could not be accessed.
         */
        public void writeXml(FileOutputStream os, Config cfg) throws ConfigException
        {
            if (os == null)
            {
                // A null stream is reported as an inaccessible file before any names are loaded.
                throw new ConfigException(mContext.getString(R.string.Error_Config_File_Is_Not_Accessible));
            }
            
            // These names must match the ones ConfigReader looks up, or a saved file will not read
            // back.
            String ConfigTagName = mContext.getString(R.string.Config_File_Start_Tag_Name);
        	String NameSpaceAttName = mContext.getString(R.string.Config_File_Name_Space_Att_Name);
        	String NameSpace = mContext.getString(R.string.Config_File_Name_Space);
        	String VersionAttName = mContext.getString(R.string.Config_File_Version_Att_Name);
        	String AdminPasswordAttName = mContext.getString(R.string.Config_File_Admin_Password_Att_Name);
        	String InitialUseAttName = mContext.getString(R.string.Config_File_initial_Att_Name);
        	String RestrictionAttName = mContext.getString(R.string.Config_File_restriction_Att_Name);
        	String AutoStartAttName = mContext.getString(R.string.Config_File_Auto_Start_Att_Name);
        	String SandboxAttName = mContext.getString(R.string.Config_File_Sandbox_Att_Name);
        	String FailedAuthenticationCountAttName = mContext.getString(R.string.Config_File_Failed_Authentication_Count);
        	String FailedAuthenticationTimeAttName = mContext.getString(R.string.Config_File_Failed_Authentication_Time);
           	
        	String AppGroupsTagName = mContext.getString(R.string.Config_File_App_Groups_Tag_Name);
        	String AppGroupTagName = mContext.getString(R.string.Config_File_App_Group_Tag_Name);
           	String AppTagName = mContext.getString(R.string.Config_File_App_Tag_Name);
           	
           	String GroupDefaultAttName = mContext.getString(R.string.Config_File_Group_Default_Att_Name);
           	String GroupNameAttName = mContext.getString(R.string.Config_File_Group_Name_Att_Name);
           	String GroupRestrictedAttName = mContext.getString(R.string.Config_File_Group_Restricted_Att_Name);
           	
           	String AppDisplayNameAttName = mContext.getString(R.string.Config_File_App_Display_Name_Att_Name);
           	String AppRestrictedAttName = mContext.getString(R.string.Config_File_App_Restricted_Att_Name);
           	String AppPackageNameAttName = mContext.getString(R.string.Config_File_App_Package_Name_Att_Name);
           	
            try
            {
                XmlSerializer xs = Xml.newSerializer();
                // Serializing into a StringWriter means nothing reaches the file stream until the
                // whole document has been built.
                StringWriter sw = new StringWriter();
                xs.setOutput(sw);
                // Declares UTF-8 with standalone set to true.
                xs.startDocument("UTF-8", true);
                xs.startTag("", ConfigTagName);
                xs.attribute("xmlns", NameSpaceAttName, NameSpace);
                // The fields are read directly here; the constructor and ConfigReader give them
                // values.
                xs.attribute("", VersionAttName, cfg.mVersion);
                xs.attribute("", AdminPasswordAttName, cfg.mAdminPassword);
                // The encodings mirror the reader: "1"/"0" for first use, "on"/"off" for the three
                // switches, so each flag reads back as it was written.
                xs.attribute("", InitialUseAttName, cfg.isInitialUse() ? "1" : "0");
                xs.attribute("", RestrictionAttName, cfg.isRestricted() ? "on" : "off");                
                xs.attribute("", AutoStartAttName, cfg.isAutoStartEnabled() ? "on" : "off");                
                xs.attribute("", SandboxAttName, cfg.isSandboxEnabled() ? "on" : "off");                
                // The count is written as a decimal string, which Integer.parseInt in the reader
                // accepts back.
                xs.attribute("", FailedAuthenticationCountAttName, Integer.toString(cfg.getFailedAuthenticationCount()));
                if(cfg.getFailedAuthenticationTime()==null)
                {
                	// A missing lockout time is written as an empty value, which the reader turns
                	// back into null.
                	xs.attribute("", FailedAuthenticationTimeAttName, "");
                }
                else
                {
                	// Uses the same short US format that the reader parses, so the value reads
                	// back on any device locale, losing only the seconds.
                	xs.attribute("", FailedAuthenticationTimeAttName, lockoutTimeFormat().format(cfg.getFailedAuthenticationTime()));
                }
                
                xs.startTag("", AppGroupsTagName);

                ArrayList<Group> groups = cfg.getGroups();
                // Groups are written in list order, so ConfigReader rebuilds them at the same
                // indices.
                int count = groups.size();
                Group group = null;
                for (int i = 0; i < count; i++)
                {
                    group = groups.get(i);
                    xs.startTag("", AppGroupTagName);
                    
					xs.attribute("", GroupDefaultAttName, group.isDefault() ? "1" : "0");
	                xs.attribute("", GroupNameAttName, group.getName());
	                xs.attribute("", GroupRestrictedAttName, group.isRestricted() ? "1" : "0");
	                
	                // Each app tag is nested inside its group tag, which is how the reader's group
	                // index assigns it to this group on reading.
	                Enumeration<App> apps = group.getApps();
	                while(apps.hasMoreElements())
	                {
	                	App app = apps.nextElement();
	                	xs.startTag("", AppTagName);
	                	
	                	xs.attribute("", AppDisplayNameAttName, app.getDisplayName());
	                 	xs.attribute("", AppPackageNameAttName, app.getPackageName());
	                 	xs.attribute("", AppRestrictedAttName, app.isRestricted() ? "1" : "0");
	                	
	                	xs.endTag("", AppTagName);
	                }
	                xs.endTag("", AppGroupTagName);
                }

                xs.endTag("", AppGroupsTagName);
                xs.endTag("", ConfigTagName);
                xs.endDocument();

                // getBytes uses the platform's default charset, while the document declares UTF-8.
                os.write(sw.toString().getBytes());
            }
            catch (Exception e)
            {
                // Any failure, whether serializer, null data or the final write, becomes a
                // ConfigException with the original stack trace copied over.
                String error = mContext.getString(R.string.Error_Problem_Updating_Config_File);
                ConfigException ce = new ConfigException(error);
                ce.setStackTrace(e.getStackTrace());
                throw ce;
            }
        }
    }
}
