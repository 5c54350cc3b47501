/*
 * Configures log4j once per JVM and then forwards each call to one named log4j logger, adding the
 * custom SECURITY and LOG levels. The first constructor to take the class lock finds the config
 * file, loads it and sets a static flag, so later instances skip loading. isLoudEnough compares a
 * level with the logger's effective level.
 */
package com.motorola.aaa;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AAALogger
{
	private Logger logger;
	private static boolean readConfig = false;
	
	public AAALogger(String name)
	{
		logger = Logger.getLogger(name);
		// The class lock makes one thread configure log4j while others wait for it.
		synchronized (AAALogger.class)
		{
			if (!readConfig)
			{
				String l4jConf = AAAConfig.getConfigValue(AAAConfig.LOG_CONFIG_LOCATION);
				// Drops everything from the first # or ; onward, then trims, so "a.conf ; note"
				// becomes "a.conf".
				l4jConf = l4jConf.replaceAll("[#;].*$","").trim();
				String l4jConfToLoad = "";
				if ( l4jConf == null || l4jConf.equalsIgnoreCase("") )
					System.err.println("AAA API Failed to read configuration.");
				else if (l4jConf != null)
				{
					File fromConfigAsIs = new File(l4jConf);
					File aaaPath = new File (AAAConfig.configPath + l4jConf);
					// Tries the path as given, then relative to configPath, then falls back to
					// aaa_log4j.conf in configPath.
					if (fromConfigAsIs.exists())
						l4jConfToLoad = l4jConf;
					else if (aaaPath.exists())
						l4jConfToLoad = AAAConfig.configPath + l4jConf;
					else
					{
						System.out.println("Log4J config file " + l4jConf + " was not found.\nLoading default file");
						l4jConfToLoad = AAAConfig.configPath + "aaa_log4j.conf";					
					}
				}
				PropertyConfigurator.configure(l4jConfToLoad);
				logger.info("Read logging config from : " + l4jConfToLoad);
				readConfig = true;
			}
		}
	}

	public void debug(Object message)
	{
		logger.debug(message);
	}
	public void warn(Object message)
	{
		logger.warn(message);
	}
	public void error(Object message)
	{
		logger.error(message);
	}
	public void fatal(Object message)
	{
		logger.fatal(message);
	}
	public void info(Object message)
	{
		logger.info(message);
	}
	public void trace(Object message)
	{
		logger.trace(message);
	}
	public void security(Object message)
	{
		logger.log(AAALogLevel.SECURITY, message);
	}

	public void log(Object message)
	{
		logger.log(AAALogLevel.LOG,message);
	}
	
	public boolean  isLoudEnough( Level inspected )
	{
		// In log4j a higher int is more severe. With an effective level of INFO (20000), LOG
		// (25000) passes and DEBUG (10000) does not.
		return ( inspected.toInt() >=  logger.getEffectiveLevel().toInt() );
	}
}
