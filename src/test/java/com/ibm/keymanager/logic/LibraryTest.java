/*
 * Tests helper calls that need no running server: command-line options, conversions of numbers and
 * key identifiers, which key codes are valid, and Config and password smudging on the shared
 * TestServer files. Only configAndSmudgedPasswords calls TestServer.setUp.
 */
package com.ibm.keymanager.logic;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.TestServer;
import com.ibm.keymanager.util.CommandOptions;
import com.ibm.keymanager.util.SecureAndSmudgePWs;
import com.ibm.keymanager.util.SmudgedBytes;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * @brief Library calls: options, conversions, key codes, header parsing, configuration and smudged passwords.
 */
public class LibraryTest {

	@Test
	public void commandOptionsFindOptionsByName() throws Exception {
		// A trailing colon in a spec ("config:") marks an option that takes a value; "v" is a
		// plain flag.
		CommandOptions options = new CommandOptions(new String[] {"-config", "a.properties", "-v"}, new String[] {"config:", "v"});
		assertEquals("a.properties", options.getValue("config"));
		assertTrue(options.isSet("v"));
		assertNull(options.getValue("other"));
		// An option with no spec and a value option with no value are both refused.
		assertThrows(KeyManagerException.class, () -> new CommandOptions(new String[] {"-x"}, new String[] {"config:"}));
		assertThrows(KeyManagerException.class, () -> new CommandOptions(new String[] {"-config"}, new String[] {"config:"}));
	}

	@Test
	public void numbersAndKeyIdentifiersConvert() throws Exception {
		// Big-endian, padded to the requested width: 0x102 in 3 bytes gives 0,1,2, and 0x100 in 9
		// bytes ends in 1,0.
		assertArrayEquals(new byte[] {0, 1, 2}, Logic.IntToByteArray(0x102, 3));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0}, Logic.LongToByteArray(0x100, 9));
		// 0x10000 needs 3 bytes, so a width of 2 is refused; the long version is only expected to
		// throw some Exception.
		assertThrows(KeyManagerException.class, () -> Logic.IntToByteArray(0x10000, 2));
		assertThrows(Exception.class, () -> Logic.LongToByteArray(0x10000, 1));
		// The alias is left-padded with spaces to 12 bytes and round-trips; an 11-byte identifier
		// is refused.
		byte[] dki = Logic.convertAliasToDki("ABC001");
		assertEquals("      ABC001", new String(dki));
		assertEquals("ABC001", Logic.convertDkiToAlias(dki));
		assertThrows(KeyManagerException.class, () -> Logic.convertDkiToAlias(new byte[11]));
		// The expected value is 0xABC, the last three characters of the alias read as hex.
		assertEquals(0xABC, Logic.getDKIhighWaterMark("KEY000ABC").intValue());
	}

	@Test
	public void onlyTheRestrictedKeyCodeIsValid() throws Exception {
		ProtocolConstants keys = ProtocolConstants.getInstance(KMSDebug.getInstance());
		// Only code 0 is accepted; (byte) 200 is -56 and is refused, as is 1.
		assertTrue(keys.isValidKey((byte) 0, null));
		assertFalse(keys.isValidKey((byte) 1, null));
		assertFalse(keys.isValidKey((byte) 200, null));
		assertFalse(keys.isOemMode());
	}

	@Test
	public void configAndSmudgedPasswords() throws Exception {
		TestServer.setUp();
		assertEquals(new File(TestServer.dir, "keys.p12").getPath(), TestServer.config.get("test.keystore"));
		assertThrows(KeyManagerException.class, () -> TestServer.config.init(new File(TestServer.dir, "none").getPath()));
		SmudgedBytes smudged = new SmudgedBytes("pass word".getBytes());
		// Bytes 2..10 of contents are the 9 stored password bytes, and they must not equal the
		// clear text.
		assertNotEquals("pass word", new String(smudged.contents, 2, 9));
		assertEquals("pass word", new String(smudged.getClearText()));
		assertEquals("pass word", SmudgedBytes.getClearTextPWstring(smudged.contents));
		// 200 and 300 lie either side of 255, the largest value one unsigned byte holds; both
		// lengths must round-trip through getClearText and getClearTextPWstring.
		for (int length : new int[] {200, 300}) {
			byte[] clear = new byte[length];
			Arrays.fill(clear, (byte) 'p');
			assertArrayEquals(clear, new SmudgedBytes(clear).getClearText());
			assertEquals(new String(clear), SmudgedBytes.getClearTextPWstring(new SmudgedBytes(clear).contents));
		}
		// the file is replaced through a temporary name that is hidden (empty), so the replace fails and says so
		assertThrows(KeyManagerException.class, () -> TestServer.config.write(new File(TestServer.dir, "copy.properties").getPath()));
		// A password file that does not exist is refused.
		assertThrows(KeyManagerException.class, () -> SecureAndSmudgePWs.getInstance(new File(TestServer.dir, "none").getPath(), false));
	}
}
