package com.motorola.aaa;

import org.apache.log4j.Level;

/**
 *	This class is to wrap log levels that are in addition to those included in 
 * AAALogLevel within the log4j API
 *
 */
public class AAALogLevel extends Level
{
	private static final long serialVersionUID = -4285054117207183152L;

	private static final int SYSLOG_NOTICE_ID = 5;
	private static final int SYSLOG_INFO_ID = 6;	// This is the same as LOG4J INFO
	/**
	 * 25000 sits between log4j INFO (20000) and WARN (30000), so LOG passes any threshold of INFO
	 * or lower.
	 */
	public static final AAALogLevel LOG = new AAALogLevel(25000, "LOG", SYSLOG_INFO_ID);
	/**
	 * 35000 sits between WARN (30000) and ERROR (40000), so SECURITY still shows when the
	 * threshold is WARN.
	 */
	public static final AAALogLevel SECURITY = new AAALogLevel(35000, "SECURITY", SYSLOG_NOTICE_ID);

	/**
	 * The third argument is the syslog severity this level maps to when sent to a syslog appender.
	 */
	protected AAALogLevel(int level, String levelStr, int syslogEquivalent)
	{
		super(level, levelStr, syslogEquivalent);
	}

}
