/*
 * Checks that AAALogger configures log4j from the file named in the configuration. It also checks
 * that the custom levels sit among the standard ones: SECURITY passes a WARN threshold, while LOG
 * needs INFO.
 */
package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/** AAALogger, configured from logging.config.name, with the levels LOG and SECURITY. */
class LoggerTest {

	@Test
	void configuredFromTheLog4jFileNamedInTheConfig() {
		// Constructing any AAALogger is enough to give the root logger a console appender and the
		// INFO level.
		new AAALogger("configured");
		assertNotNull(Logger.getRootLogger().getAppender("console"));
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
	}

	@Test
	void securityPassesWarnAndLogPassesInfo() {
		AAALogger log = new AAALogger("levels");
		Logger logger = Logger.getLogger("levels");
		StringWriter out = new StringWriter();
		logger.addAppender(new WriterAppender(new SimpleLayout(), out));

		// At WARN, SECURITY is written but LOG and info are dropped, so LOG ranks below WARN and
		// SECURITY does not.
		logger.setLevel(Level.WARN);
		assertTrue(log.isLoudEnough(AAALogLevel.SECURITY));
		assertFalse(log.isLoudEnough(AAALogLevel.LOG));
		log.security("security at warn");
		log.log("log at warn");
		log.info("info at warn");

		logger.setLevel(Level.INFO);
		assertTrue(log.isLoudEnough(AAALogLevel.LOG));
		// At INFO, LOG passes while DEBUG is still too quiet.
		assertFalse(log.isLoudEnough(Level.DEBUG));
		log.log("log at info");

		String written = out.toString();
		// SimpleLayout writes each entry as LEVEL - message, so the custom level names appear in
		// the output.
		assertTrue(written.contains("SECURITY - security at warn"));
		assertFalse(written.contains("log at warn"));
		assertFalse(written.contains("info at warn"));
		assertTrue(written.contains("LOG - log at info"));
	}
}
