package com.motorola.aaa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * - Loads Config File
 * - Provide an an Easy look up interface to Config Items
 * 
 */

public class AAAConfig {
	public enum flagState {
		ON, OFF, TRUE, FALSE, AUTO, NOT_SET, BEST_EFFORT
	}; // Reserved Config Values

	public final static String configPath = getConfigPath();
	// Public Constants that provide AAA configuration information
	public final static String LOG_CONFIG_LOCATION = "logging.config.name";
	public final static String KEYTAB_FILE = "keytab";
	public final static String PWVAULT_POST_EXE = "pwvault.postexe";
	public final static String LDAP_SSL = "ssl";
	public final static String ADLDS_SSL = "adlds.ssl";
	public final static String ENC_ALG = "encryption.algorithm";
	public final static String ENC_DYN_KEY = "encryption.dynamic";
	public final static String AAA_API_LDAP_TIMEOUT = "aaa_api.ldap.timeout";
	public final static String AAA_API_ACCOUNT_CREATION_MAX_ATTEMPTS="aaa_api.account.creation.max.attempts";
	public final static String ADLDS_BASE_DN = "adlds.baseDN";
	public final static String ADLDS_SUPPORT = "adlds.support";
	public final static String ADLDS_SVC_ACC = "adlds.svc.account";
	public final static String ADLDS_SVC_SUPPORT = "adlds.svc.support";
	public final static String ADLDS_SSC_SPNFILE= "adlds.ssc.spnfile";
	public final static String CACHED_CRED = "auth.cached.support";
	public final static String USER_LONG_UADN_FORMAT = "adds.user.format.long";
	public final static String LDAP_FORCE_PAGED_SEARCH = "adds.force.paged.search";
	public final static String DEAD_DC_FLAG_EXPIRE = "adds.dead.dc.expire";
	public final static String LOCAL_REALM = "localrealm";
	public final static String KRB5_CONF = "java.security.krb5.conf";
	// all of the above properties in this array
	private final static String AAA_CONF_PROPERTY_NAMES[] = {
		LOG_CONFIG_LOCATION,
		KEYTAB_FILE,
		PWVAULT_POST_EXE,
		LDAP_SSL,
		ADLDS_SSL,
		ENC_ALG,
		ENC_DYN_KEY,
		AAA_API_LDAP_TIMEOUT,
		AAA_API_ACCOUNT_CREATION_MAX_ATTEMPTS,
		ADLDS_BASE_DN,
		ADLDS_SUPPORT,
		ADLDS_SVC_ACC,
		ADLDS_SVC_SUPPORT,
		ADLDS_SSC_SPNFILE,
		CACHED_CRED,
		USER_LONG_UADN_FORMAT,
		LDAP_FORCE_PAGED_SEARCH,
		DEAD_DC_FLAG_EXPIRE,
		LOCAL_REALM,
		KRB5_CONF
		};

	public final static String KRB5_INI_FILE=configPath + "krb5.ini";

	/** Application Configuration File Name and Location. */
	private static String configFileName= configPath + "aaa_api.conf";
	/** Default Application Configuration File Name and Location. */
	private static final String defaultConfigFileName = configPath + "aaa_api.conf";
	/** Default Service Account attributes and syntax Configuration File Name
	 * and Location.
	 */
	private static final String AttributeFileName = configPath + "SVC_Attrib.conf";
	/** Default LDAP Queried User attributes 
	 * and Location.
	 */
	private static final String ldapQueriedUserAttribFileName = configPath + "User_Attrib.conf";


	/** Service account Configuration variables: service account attributes 
	 * and syntax
	 * used for creating/editing the service account attributes */
	private static Properties aaaattrs = new Properties();

	private static Properties userAttribs = null;

	/** Boolean flag to check if the Service Account attributes have been 
	 * loaded */
	private static boolean isAttributesInitialized = false;

	/** Boolean variable that checks to know if the configuration has been loaded */
	private static boolean configInitialized = false;

	/** Configuration Logger. */
	private static AAALogger log;
	/** 
	 * Application Configuration Properties 
	 * @see AAAConfig.getConfigValue(String configItemName, String configValueDefault)
	 * @see AAAConfig.getConfigValue(String configItemName)
	 * */
	private static Properties aaaprops=null;
	/**
	 * Used internally to keep this class from instantiating this class
	 * unless it is a static method 
	 */
	private AAAConfig() {}

	/**
	 * This method sets the Configuration file name for the static methods
	 * used by other sub-components to obtain or access internal variables.
	 * This method must be called before anyone else calls other methods in 
	 * this class as this method also loads the configuration in same call.
	 * @param alternativeConfig is a filename with or without the path for the configuration file. <br>
	 *  Possibility: Relative Path, Absolute Path, or <br>
	 *  just the Filename that is stored under the config file directory
	 * @return true if File Name was Accepted (file may or may not exists; if it
	 * 			does not, the default configuration file is used), 
	 * 			false if another config file has already been loaded and has been initialized.
	 */
	public static boolean setConfigFileAndLoad(String alternativeConfig) {
		if (configInitialized) // Cannot re-initialize configuration after initialization complete.
			return false;

		if ((null != alternativeConfig) && (!alternativeConfig.equalsIgnoreCase(""))){
			File absolutePath = new File(alternativeConfig);
			File aaaPath = new File(configPath + alternativeConfig);
			// first check relative and absolute paths
			if (absolutePath.exists()){
				configFileName = alternativeConfig; 
			}else if (aaaPath.exists()) { // second check file in our production location
				configFileName=(configPath + alternativeConfig);
			}// Else both locations fail, use the default, which is currently configured.
		}

		configInitialized=true;
		loadConfig();
		// The following sets revectors the location of the krb5 config file
		System.setProperty(KRB5_CONF, AAAConfig.KRB5_INI_FILE);
		return true;
	}

	/**
	 * Load configuration properties from the configuration file and the
	 * service account attributes file into memory. <br>
	 * This method checks to see if the corresponding config values 
	 * exists as a system property which would override the ones in the file.<br>
	 * If there are config values found as a system property then they get loaded(override) 
	 * instead.
	 * 
	 */
	private static void loadConfig() {
		if (null == aaaprops)
			aaaprops = new Properties();

		Vector<String> writesToLogs = new Vector<String>();

		synchronized(aaaprops){
			aaaprops.clear();
			setDefaultValues(aaaprops);
			loadAttributeFromFile(aaaprops, configFileName);
			String prevVal, newVal;
			for ( String confKey : AAA_CONF_PROPERTY_NAMES)
			{
				prevVal=aaaprops.getProperty(confKey);
				newVal=System.getProperty(confKey,prevVal);
				if (null != newVal){
					aaaprops.setProperty(confKey, newVal);
					if ( (null == prevVal) || (!prevVal.equals(aaaprops.getProperty(confKey)))){
					writesToLogs.add("cmdline override of AAA_API Configuration item "
							+ confKey
							+ " from value: "
							+ prevVal
							+ " to value: "
							+ aaaprops.getProperty(confKey) );	
					}
				}
			}			
		} // End of Synchronized code block (on aaaprops)
		// Open service account attributes and syntax configuration file and load
		// into property instance var
		try {
			loadServiceAccountAttributesAndSyntax();
		} catch (AAAException e) {
			if (null != log)
			{
				log.fatal("Error loading service account attributes." );
				log.debug(e.StackTrace());		
			}
		}
		if(log==null)
			log=new AAALogger("com.motorola.aaa.AAAConfig");
		if (null != log)
		{
			log.debug("Log config file location : " + aaaprops.getProperty(LOG_CONFIG_LOCATION));
			for ( int i = 0; i < writesToLogs.size(); i++)
				log.log(writesToLogs.get(i));
		}
	}


	/**
	 * Load Service account attributes and syntax from SVC_Attrib.conf file into memory.
	 * @throws AAAException if  configuration fails to load
	 */
	private static void loadServiceAccountAttributesAndSyntax() throws AAAException {
		synchronized(aaaattrs) {
			if (!isAttributesInitialized) {
				isAttributesInitialized = loadAttributeFromFile(aaaattrs, AttributeFileName);
			}
			else
				return; // Attribute Configuration already loaded, no-need to continue
			if (!isAttributesInitialized)
			{
				if (null != log)
					log.error("Failed to initialize AD Attribute configuration or Syntax");
				throw new AAAException(AAAException.CONFIGURATION_ERROR);
			}

		}
	}

	public static Properties getUserAttributesValue()throws AAAException{
		if (!isAttributesInitialized)
			loadServiceAccountAttributesAndSyntax();
		return aaaattrs;
	}

	public static Properties getLDAPQueriedUserAttribs(){
		synchronized(aaaattrs) {
			if ( null == userAttribs ) {
				userAttribs = new Properties();
				if (!loadAttributeFromFile(userAttribs, ldapQueriedUserAttribFileName))
					log.debug("getLDAPQueriedUserAttribs failed to read from "
							+ ldapQueriedUserAttribFileName
							+" Loading only default attributes");
				// TODO: check ldapQueriedUserAttribFileName for proper key/value pairs
				userAttribs.setProperty("sAMAccountName", "UnicodeString");
				userAttribs.setProperty("distinguishedName", "distinguishedName");
				userAttribs.setProperty("userPrincipalName", "UnicodeString");
				userAttribs.setProperty("cn", "UnicodeString");
				if ( userAttribs.isEmpty() )
					log.fatal("Failed to load LDAP Queried User Attribs  AT ALL!!");
			}
		} // End of Synchronized code block (on aaaattrs)
		return userAttribs;
	}

	/**
	 * 
	 * @param props Properties object to load the file into
	 * @param fileName a filename with complete path of the config file to load attributes from.
	 * @return true if file was loaded successfully, false otherwise
	 * 
	 */
	private static boolean loadAttributeFromFile(Properties props, String fileName) {
		boolean loaded = false;
		FileInputStream propFile = null;

		try {
			propFile = new FileInputStream(fileName);
			props.load(propFile);
			loaded = true;
			if (log != null)
				log.log("Loaded From File: " + fileName );
		} catch (FileNotFoundException e) {
			if (log != null)
				log.error("File (" + fileName + ") Not Found!");
		} catch (IOException e) {
			if (log != null) {
				log.debug(AAAException.StackTrace(e));
				log.error("File (" + fileName + ") caused an IOException");
			}
		} finally {
			if (propFile != null)
				try {
					propFile.close();
				} catch (IOException e) {
					if (log != null)
						log.warn("Cannot close property file ( " + fileName
								+ " )");
				}
		}
		return loaded;
	}

	/**
	 * 
	 * Returns the value of the parameter specified in config file. <br>
	 * This is supposed to be the single source of getting configuration values
	 * for all AAA sub-components.
	 * 
	 * @param configItemName
	 *            Name of the parameter to fetch.
	 * @param configValueDefault
	 * 			  a default value that will be used if the configItemName is not
	 * 			  present 
	 * @return The parameter value corresponding to configItemName, or configValueDefault
	 * 			if configItemName is not present.
	 */
	public static String getConfigValue(String configItemName,String configValueDefault) {
		String configValue=null;
		if (null == aaaprops)
			loadConfig();
		if (null != aaaprops) 
			configValue=aaaprops.getProperty(configItemName, configValueDefault);
		if (null != configValue)
		{
			//strips out anything from the first occurance of '#' or ';' to whatever is after that. and it trims it too.
			configValue=configValue.replaceAll("[#;].*$","").trim();
			return configValue;
		}
		return configValueDefault;
	}
	/**
	 * Returns the value of the parameter specified in config file. <br>
	 * This is supposed to be the single source of getting configuration values
	 * for all AAA sub-components.
	 * 
	 * @param configItemName
	 *            Name of the parameter to fetch.
	 * @return The parameter value corresponding to configItemName, or
	 * 			"" if configItemName is not present
	 */
	public static String getConfigValue(String configItemName)
	{
		return getConfigValue(configItemName, "");
	}

	/**
	 *  Dumps the complete configuration 
	 *  in the Key=Value format to the output location as specified by 
	 *  the configuration Logger
	 */
	public static void dumpConfigtolog(){
		dumpConfigtolog(log);
	}

	/**
	 *  Dumps the complete configuration 
	 *  in the Key=Value format to the output location as specified by 
	 *  the configuration Logger and/or the Provided AAALogger
	 * @param dest another Logger to use, such as a logger from other kind of AAA Operation
	 * such as authentication or querying the Directory Server.
	 * if this argument is null then only the configuration
	 * logger is used if it exists or the console
	 * if it does not.
	 */
	public static void dumpConfigtolog(AAALogger dest){
		String concatout="";
		if (null == aaaprops) // Rather than throw configuration exception, try to re-load configuration
			loadConfig();
		if (null == aaaprops)
			concatout = "Failed to load configratoin from Property File";
		else
			for (Enumeration<?> propertyKey = aaaprops.propertyNames() 
					; propertyKey.hasMoreElements();) {
				String key=(String) propertyKey.nextElement();
				String value=aaaprops.getProperty(key);
				concatout+=key + "=" + value+"\r\n";
			}
		if (null == dest)
			dest=log;

		if (null == dest)
			System.out.println(concatout);
		else
			dest.info(concatout);
	}
	/**
	 * 
	 * @return returns the Application bin dir based on operating system
	 */
	public static String getBinPath(){
		String os = System.getProperty("os.name").toLowerCase();
		String binPath="";
		if ( os.contains("windows") ) {
			String sep="\\";
			binPath = System.getenv("AAA_HOME") + sep + "bin" + sep;
		}else if (( os.contains("linux") ) || (os.contains("sunos"))){
			binPath = "/opt/Motorola/aaa/bin/";
		}
		return binPath;
	}
	/**
	 * 
	 * @return returns the Config path based on operating system
	 */
	public static String getConfigPath(){
		String conf_path = "./";
		String os = System.getProperty("os.name").toLowerCase();
		if ( os.contains("windows") ) {
			String progfiles = System.getenv("ProgramFiles(x86)");
			if (null == progfiles)
			{
				progfiles = System.getenv("ProgramFiles");
				if (null == progfiles)
				{
					if (    os.contains("xp") 
							|| os.contains("vista") 
							|| os.contains("2003")
					)
					{
						progfiles = "C:\\Program Files";
					}else // we will assume Windows 7/8/10/2008+
					{
						progfiles = "C:\\Program Files (x86)"; 
					}
				} 
			}
			conf_path = progfiles + "\\Motorola\\AAA\\conf\\";
		} else if (( os.contains("linux") ) || (os.contains("sunos"))) {
			conf_path = "/etc/opt/Motorola/aaa/conf/";
		} 



		return conf_path;
	}

	/**
	 * Inserts or overwrites default values into 
	 * passed props object
	 * @param props Properties object to insert defaults into
	 */
	private static void setDefaultValues(Properties props) {
		props.setProperty(ENC_ALG, "AES"); //(Default is AES) for encryption/decryption
		props.setProperty(ENC_DYN_KEY, "FALSE"); // Encryption is done with dynamic key
		props.setProperty(LDAP_SSL, "TRUE"); // Connect with AD over standard SSL port by default
		props.setProperty(ADLDS_SSL, "TRUE"); // Connect with AD over standard SSL port by default
		props.setProperty(LOG_CONFIG_LOCATION, getConfigPath()+"aaa_log4j.conf");// Default log config file location
		props.setProperty(KEYTAB_FILE, getConfigPath()+"krb5.keytab");
		String pwrot = (AAAConfig.getBinPath()+"pwrotate");
		if ( System.getProperty("os.name").toLowerCase().contains("windows") )
			pwrot += ".cmd"; // on windows the script has the .cmd extension
		props.setProperty(PWVAULT_POST_EXE, pwrot);
		props.setProperty(ADLDS_BASE_DN, "O=sysData,C=astro");
		props.setProperty(ADLDS_SUPPORT, "TRUE");
		props.setProperty(ADLDS_SVC_SUPPORT, "FALSE");
		props.setProperty(USER_LONG_UADN_FORMAT, "TRUE");
		props.setProperty(LDAP_FORCE_PAGED_SEARCH, "TRUE");
		// number of milliseconds between DC masked connection attempts - default = 1 day
		props.setProperty(DEAD_DC_FLAG_EXPIRE, String.valueOf(86400000) );
		// Number of milliseconds until an LDAP/ADDN Connection would time out
		props.setProperty(AAA_API_LDAP_TIMEOUT,"4000");
		// default to 3 tries before we give up on trying to do IDM provisioning
		props.setProperty(AAA_API_ACCOUNT_CREATION_MAX_ATTEMPTS,"3");
		props.setProperty(CACHED_CRED,"TRUE");
		props.setProperty(ADLDS_SSC_SPNFILE,getConfigPath()+"aaa_ssc.spn");
	}

	/**
	 * Changes/inserts new realm name into configuratoin if it is different than the 
	 * realm already set 
	 * @param realm name of realm which should be written to config file
	 * @return true if changes were written, false otherwise.
	 * @throws AAAException
	 */
	public static boolean writeRealmToConfig(String realm) throws AAAException {
		boolean realmUpdated = false;
		FileWriter writer=null;
		FileOutputStream outPropFile=null;
		Properties props = new Properties();
		loadAttributeFromFile(props, defaultConfigFileName);
		String currentRealmSet = props.getProperty(AAAConfig.LOCAL_REALM);
		if ( null == currentRealmSet) {
			log.log("Config File has no localrealm set or badly formed");
			try {
				writer=new FileWriter(defaultConfigFileName, true);
				Properties realmProp=new Properties();
				realmProp.put(AAAConfig.LOCAL_REALM, realm);
				writer.append("\n");
				realmProp.store(writer, null);
				log.security("Added realm : " + realm + " to aaa config : "
						+ defaultConfigFileName);
				// load config again and lets verify the write worked properly.
				props = new Properties();
				loadAttributeFromFile(props, defaultConfigFileName);
				if (! (realm.equals(props.getProperty(AAAConfig.LOCAL_REALM,""))) )
				{
					log.debug("realm info NOT written to config file correctly!!! ");
					throw new AAAException(AAAException.CONFIGURATION_ERROR
							, "Failed verification of config file"
									+ defaultConfigFileName
									+ " with realm name "
									+ realm
							);
				}
				log.debug("realm info appended to config file correctly!");
				realmUpdated = true;
			} catch (FileNotFoundException e) {
				log.error("File (" + defaultConfigFileName + ") Not Found!");
				throw new AAAException(AAAException.CONFIGURATION_ERROR, "File"
						+ defaultConfigFileName + " not found.");
			} catch (IOException e) {
				log.debug(AAAException.StackTrace(e));
				log.error("File (" + defaultConfigFileName 
						+ ") caused an IOExceptionnnbn");
				throw new AAAException(AAAException.CONFIGURATION_ERROR, "File ("
						+ defaultConfigFileName 
						+ ") caused an IOExceptionnnbn");
			} finally {
				if (writer != null)
					try {
						writer.close();
					} catch (IOException e) {
						log.error("File (" + defaultConfigFileName 
								+ ") faced IOException on closing");
					}
			}
		} else {
			if (!currentRealmSet.trim().equalsIgnoreCase(realm))
			{
				log.info("localrealm is currently set to " 
						+ currentRealmSet 
						+ " We have to change it to " 
						+ realm);
				try{
					outPropFile = new FileOutputStream(defaultConfigFileName);
					log.debug("Opened file " + defaultConfigFileName
							+ " for changes.");
					props.setProperty(AAAConfig.LOCAL_REALM, realm);
					props.store(outPropFile, "AAAConfig.writeRealmToConfig("
							+realm
							+")");
					outPropFile.close();
					log.debug("Completed writing realm name "
							+ realm 
							+ " into config file"
							);
					// now lets verify the write worked properly.
					props = new Properties();
					loadAttributeFromFile(props, defaultConfigFileName);
					if (! (realm.equals(props.getProperty(AAAConfig.LOCAL_REALM,""))) )
					{
					log.debug("realm info NOT written to config file correctly!!! ");
					throw new AAAException(AAAException.CONFIGURATION_ERROR
							, "Failed verification of config file"
									+ defaultConfigFileName
									+ " with realm name "
									+ realm
							);
					}
					log.debug("Config file was written correctly with updated realm info!");
					realmUpdated = true;
				} catch (FileNotFoundException e) {
					log.debug(e.getMessage() + "\n" + AAAException.StackTrace(e));
					throw new AAAException(AAAException.GENERAL_ERROR
							,"Config file " + defaultConfigFileName
								+ " not found. "
							);
				} catch (IOException e) {
					log.debug(e.getMessage() + "\n" + AAAException.StackTrace(e));
					log.error("IOException caught when trying to update "
							+ defaultConfigFileName
							);				
				} finally
				{
					if (outPropFile != null)
						try {
							outPropFile.close();
						} catch (IOException e) {
							log.error("File (" + defaultConfigFileName 
									+ ") faced IOException on closing");
						}
				}

			} else {
				log.info("localrealm already set to " 
							+ currentRealmSet 
							+ " skipping modification.");
				if (!currentRealmSet.equals(realm))
				{
					log.info("Realm passed in " + realm
							+ " is diffenent in letter case than current realm setting "
							+ currentRealmSet);
					log.info("Letter case differences here are not significant, " 
							+ "thus configuration was not altered");
					
				}
			}
		}
		return realmUpdated;
	}
}
