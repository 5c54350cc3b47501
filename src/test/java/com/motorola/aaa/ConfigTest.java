/*
 * Checks how AAAConfig resolves values: built-in defaults, values from aaa_api.conf with their
 * trailing comments removed, and -D system properties that win over the file. It also checks the
 * raw dump to the log, rewriting localrealm in the file, and the attribute tables read for LDAP
 * queries and service accounts. The rewrite test puts the file's original bytes back in a finally
 * block, so the other tests see it unchanged.
 */
package com.motorola.aaa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/** The configuration as stubs/run installs it at AAAConfig.configPath. */
class ConfigTest {

	@Test
	void defaultsFileValuesOverridesAndCommentStripping() {
		// default only: not in aaa_api.conf
		assertEquals(AAAConfig.configPath + "aaa_ssc.spn", AAAConfig.getConfigValue(AAAConfig.ADLDS_SSC_SPNFILE));
		// file values with a trailing '#' and ';' comment
		assertEquals("86400000", AAAConfig.getConfigValue(AAAConfig.DEAD_DC_FLAG_EXPIRE));
		assertEquals("4000", AAAConfig.getConfigValue(AAAConfig.AAA_API_LDAP_TIMEOUT));
		// -D override (surefire's systemPropertyVariables) beats the file's 3
		assertEquals("5", AAAConfig.getConfigValue(AAAConfig.AAA_API_ACCOUNT_CREATION_MAX_ATTEMPTS));
		// A missing key gives the supplied fallback, or the empty string when no fallback is
		// given.
		assertEquals("fallback", AAAConfig.getConfigValue("no.such.key", "fallback"));
		assertEquals("", AAAConfig.getConfigValue("no.such.key"));
	}

	@Test
	void dumpConfigtologWritesTheRawFileValues() {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		Logger.getLogger("dump").addAppender(appender);
		// The dump writes through the log4j category dump, which the temporary appender captures
		// into out. The appender is removed afterwards so that no other test writes into out.
		AAAConfig.dumpConfigtolog(new AAALogger("dump"));
		Logger.getLogger("dump").removeAppender(appender);
		// Unlike getConfigValue, the dump keeps the trailing comment, so lines appear as they are
		// written in the file.
		assertTrue(out.toString().contains("adds.dead.dc.expire=86400000 # milliseconds"));
		assertTrue(out.toString().contains("ssl=TRUE"));
	}

	@Test
	void writeRealmToConfigAddsThenReplacesLocalrealm() throws Exception {
		Path conf = Paths.get(AAAConfig.configPath, "aaa_api.conf");
		// Saved as raw bytes so the finally block can undo both rewrites exactly.
		byte[] original = Files.readAllBytes(conf);
		AAAConfig.getConfigValue(AAAConfig.LOCAL_REALM);
		try {
			// The first call adds localrealm and the second replaces it, while other keys such as
			// ssl are kept.
			assertTrue(AAAConfig.writeRealmToConfig("first.example"));
			assertEquals("first.example", load(conf).getProperty("localrealm"));
			assertTrue(AAAConfig.writeRealmToConfig("second.example"));
			Properties props = load(conf);
			assertEquals("second.example", props.getProperty("localrealm"));
			assertEquals("TRUE", props.getProperty("ssl"));
			// A name equal to the current realm apart from letter case is not written, and the
			// call returns false.
			assertFalse(AAAConfig.writeRealmToConfig("SECOND.example"));
		} finally {
			Files.write(conf, original);
		}
	}

	@Test
	void queriedUserAttribsAreTheFileAndTheDefaults() {
		// Each queried attribute maps to a syntax name; distinguishedName maps to itself.
		Properties attrs = AAAConfig.getLDAPQueriedUserAttribs();
		assertEquals("Sid", attrs.getProperty("objectSid"));
		assertEquals("Interval", attrs.getProperty("accountExpires"));
		assertEquals("UnicodeString", attrs.getProperty("sAMAccountName"));
		assertEquals("distinguishedName", attrs.getProperty("distinguishedName"));
	}

	@Test
	void serviceAccountAttributesComeFromSvcAttrib() throws AAAException {
		// The service account value carries its syntax in front, as syntax=value.
		assertEquals("UnicodeString=AAA service account",
				AAAConfig.getUserAttributesValue().getProperty("description"));
	}

	/**
	 * Reads the file back in java.util.Properties format to see what the rewrite left on disk.
	 */
	private static Properties load(Path file) throws Exception {
		Properties props = new Properties();
		try (var in = Files.newInputStream(file)) {
			props.load(in);
		}
		return props;
	}
}
