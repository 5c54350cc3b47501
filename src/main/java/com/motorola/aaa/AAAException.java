package com.motorola.aaa;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * Basic exception for this application.
 * AAA Exception
 */

public class AAAException extends Exception {
	private static final long serialVersionUID = 2248989906158921275L;


	public static final int SUCCEEDED = 0;
	public static final int GENERAL_ERROR = 1;
	public static final int ILLEGAL_PARAM_ERROR = 2;
	public static final int CONFIGURATION_ERROR = 3;
	public static final int ADDN_ERROR = 4;
	public static final int LDAP_ERROR = 5;
	public static final int LDAP_SEARCH_ERROR = 6;
	public static final int PRINCIPAL_ERROR = 7;
	public static final int REALM_ERROR = 8;
	public static final int CONNECTION_ERROR = 9;
	public static final int AUTHENTICATION_ERROR = 10;
	public static final int LDAP_SEARCH_NOT_FOUND = 11;
	public static final int CERTIFICATE_ERROR = 12;

	public int errCode = GENERAL_ERROR; //It is initialized to General error
	private static Hashtable<Integer, String> errorDescription = loadErrMsgTable();

	private static Hashtable<Integer, String> loadErrMsgTable() {
		Hashtable<Integer, String> errorMsgs = new  Hashtable<Integer, String>();
		errorMsgs.put(Integer.valueOf(SUCCEEDED),"Success");
		errorMsgs.put(GENERAL_ERROR,"General Error");
		errorMsgs.put(ILLEGAL_PARAM_ERROR,"Illegal Parameter");
		errorMsgs.put(CONFIGURATION_ERROR,"Configuration error");
		errorMsgs.put(ADDN_ERROR,"ADDN Error");
		errorMsgs.put(LDAP_ERROR,"LDAP Error");
		errorMsgs.put(LDAP_SEARCH_ERROR,"LDAP Search Error");
		errorMsgs.put(PRINCIPAL_ERROR,"Principal Error");
		errorMsgs.put(REALM_ERROR,"Realm Error");
		errorMsgs.put(CONNECTION_ERROR,"Connection Error");
		errorMsgs.put(AUTHENTICATION_ERROR,"Authentication Error");
		errorMsgs.put(LDAP_SEARCH_NOT_FOUND,"LDAP Error - Search Not Found");
		errorMsgs.put(CERTIFICATE_ERROR,"Certificates Error");
		return errorMsgs;
	}
	/**
	 * Calls the parent Exception constructor with a message of
	 * errCode.errorDescription['GENERAL_ERROR']
	 */
	public AAAException() {
		super(errorDescription.get(GENERAL_ERROR));
	}
	/**
	 * Calls the parent Exception constructor with the given description
	 * 
	 * @param description
	 * 			The detail message arugment to pass into AAAException.
	 * @see java.lang.Exception
	 */
	public AAAException(String description) {
		super(description);
	}
	public AAAException(int errorCode, String description) {
		super(description);
		errCode = errorCode;
	}


	public AAAException(int errorCode, Exception e) {
		super(e);
		errCode = errorCode;
	}

	public AAAException(int errorCode, Exception e, String msg) {
		super(msg);
		errCode = errorCode;
		initCause(e);
	}

	public AAAException(int errorCode) {
		super((null == errorDescription.get(Integer.valueOf(errorCode))? "AAAException without error message":errorDescription.get(Integer.valueOf(errorCode)))); // No other code than correct error code should be provided.  If developer is reading this error you've done it wrong by not putting the correct error code in
		errCode = errorCode;
	}

	public int getErrorCode(){
		return errCode;
	}

	public static String getErrorMsg(int err){
		return  errorDescription.get(Integer.valueOf(err));
	}
	/**
	 * Extracts information from the current instance object's Stack Trace and returns it as a String.
	 * @return A String value that has the Stack Trace of this object.
	 */
	public String StackTrace() {
		return StackTrace(this);
	}
	/**
	 * Extracts information from an Exception object's Stack Trace and returns it as a String.
	 * @param e the Exception to print StackTrace from
	 * @return A String value that has the Stack Trace for the exception object
	 */
	public static String StackTrace(Exception e)
	{ 
		try { 
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return  "-------------------------------\r\n"
			+ sw.toString() + "-------------------------------\r\n";
		} catch (Exception e2) {
			return "-------------\r\n  StackTrace Failed to Extract StackTrace -------------\r\n";
		} 
	}

}
