package com.motorola.aaa;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * 
 * AAAUserAttribute is used to read the file "SVC_AccAttrib.conf" which contains the AAA attributes users can set 
 * in addition to any attribute mapping that the customer may wish to configure.
 */
@Deprecated
public class AAAUserAttribute {
	private static final String SyntaxFileName = AAAConfig.configPath+"aaa_syntax.conf";
	private static final String AttributeFileName= AAAConfig.configPath+"SVC_AccAttrib.conf";
	private static Properties aaaattrs= null;
	private static Properties aaasyntax= null;
	private static AAALogger log = new AAALogger("com.motorola.AAAUserAttribute");
	private static volatile boolean isInitialized = false;
	/**
	 * Initializes both the attribute and syntax properties.
	 *
	 */
	private static void initAttributeAndSyntax() throws AAAException{
	
		// The class lock makes concurrent first callers load the files once. The isInitialized
		// checks in the getters skip this block after loading; the flag is volatile and set last,
		// so a getter that sees it set also sees both Properties.
		synchronized(AAAUserAttribute.class){
			if(!isInitialized){
				// A missing or unreadable file leaves an empty Properties, because
				// loadAttributeFromFile logs the error and does not throw.
				aaaattrs = new Properties();
				loadAttributeFromFile(aaaattrs,AttributeFileName);
				aaasyntax = new Properties();
				loadAttributeFromFile(aaasyntax,SyntaxFileName);
				isInitialized = true;
				
				if((null == aaaattrs) || (null == aaasyntax)){
					log.fatal("Failed to initialize AD Attribute configuration or Syntax");
					throw new AAAException(AAAException.CONFIGURATION_ERROR);
				}
			}
		}
	}
	/**
	 * 
	 * @return AAA Attributes token name, description and customer AD mapping.
	 */
	public static Hashtable<Object,Object> getUserAttributesValue() throws AAAException{
		if(!isInitialized)
			initAttributeAndSyntax();
		// Returns the shared Properties instance itself, so changes made by a caller are seen by
		// all callers.
		return aaaattrs;
	}
	/**
	 * 
	 * @param attrName - Name of attribute to get the syntax for.
	 * @return - The syntax of the attribute, or null
	 */
	public static String getAttributesSyntax(String attrName) throws AAAException{
		if(!isInitialized)
			initAttributeAndSyntax();

		if(null != aaasyntax){
			// null when the attribute has no syntax entry.
			return aaasyntax.getProperty(attrName);
		}else{
			return null;
		}
	}
	
	/**
	 * Loads the attribute file into the Properties class.
	 */
	private static void loadAttributeFromFile(Properties props, String fileName) {
		FileInputStream propFile = null;
		try {
			propFile = new FileInputStream(fileName);
			props.load(propFile);
			propFile.close();
			if(log!=null)
				log.info("Loaded From File: "+fileName);
		} catch (FileNotFoundException e) {
			if(log!=null)
				log.error("File ("+fileName+") Not Found!");
		} catch (IOException e1) {
			e1.printStackTrace();
			if(log!=null)
				log.error("File ("+fileName+") caused an IOException");
		}
		if(propFile!=null)
			try {
				propFile.close();
			} catch (IOException e) {
			}
	}
}
