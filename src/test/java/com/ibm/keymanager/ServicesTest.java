/*
 * Exercises the services the server starts against the TestServer config: keystore loading, key
 * group lookup, the audit trail with its log writer, and the drive table behind AdminHolder. The
 * loaders, Audit and AuditLogWriter are reached through getInstance, so their state carries over
 * between tests. Each test therefore calls TestServer.setUp or newServer first, and the audit test
 * points the writer back at the suite's log when it finishes.
 */
package com.ibm.keymanager;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.keymanager.admin.AdminHolder;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditEvent;
import com.ibm.keymanager.audit.log.AuditLogWriter;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.keygroups.KeyGroupEntry;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * @brief The services the server starts: keystore, key groups, audit trail and drive table.
 */
public class ServicesTest {

	@Test
	public void keystoreNeedsItsPasswordAndSetting() throws Exception {
		TestServer.setUp();
		KeyStoreLoader loader = KeyStoreLoader.getInstance(TestServer.config, KMSDebug.getInstance());
		// A wrong password fails, and so does a setting name the config lacks, even with the last
		// flag true.
		assertThrows(KeyManagerException.class, () -> loader.loadKeyStore("test.keystore", "wrong".toCharArray(), false));
		assertThrows(KeyManagerException.class, () -> loader.loadKeyStore("no.such.setting", "x".toCharArray(), true));
		loader.loadKeyManagers("test.keystore", TestServer.PASSWORD.toCharArray());
	}

	@Test
	public void keyGroupsGiveTheirFirstActiveMember() throws Exception {
		TestServer.newServer();
		KeyStoreLoader loader = KeyStoreLoader.getInstance(TestServer.config, KMSDebug.getInstance());
		KeyStore ks = loader.loadKeyStore("test.keystore", TestServer.PASSWORD.toCharArray(), true);
		char[] pw = TestServer.PASSWORD.toCharArray();
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(pw);
		// Both entries use the keystore password, the same one passed to getKey below.
		ks.setEntry("old", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")), protection);
		ks.setEntry("aes1", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")), protection);
		KeyGroupManager groups = new KeyGroupManager();
		groups.init(TestServer.config, Audit.getInstance());

		// Groups enumerate in the order the config gives them.
		assertEquals(java.util.Arrays.asList("grp", "idle"), Collections.list(groups.groups()));
		// grp yields a valid AES member. idle yields null and counts as all inactive, and getKey
		// on old returns an entry that is not active.
		KeyGroupEntry entry = groups.getKey("grp", pw);
		assertTrue(entry.isValid());
		assertEquals("AES", entry.getKey().getAlgorithm());
		assertNull(groups.getKey("idle", pw));
		assertTrue(groups.isAllInactive("idle"));
		assertFalse(groups.isAllInactive("grp"));
		assertFalse(groups.getKey("old", pw).isActive());
		assertNull(groups.getKey("missing", pw));
	}

	@Test
	public void auditKeepsEventsUntilTheLogExists() throws Exception {
		TestServer.setUp();
		Audit audit = Audit.getInstance();
		File log = new File(TestServer.dir, "later/audit2.log");
		// With no writer, recorded events are held rather than written.
		audit.setWriter(null);
		AuditEvent kept = new AuditEvent(this, "start", "server", true);
		kept.setDetail("kept");
		audit.record(kept);
		// Creating the writer makes the held start event the first line of the new log, ahead of
		// the stop event.
		AuditLogWriter.getInstance(log.getPath(), 0, 0);
		audit.record(new AuditEvent(this, "stop", "server", false));
		List<String> lines = Files.readAllLines(log.toPath());
		assertTrue(lines.get(0).contains("type=start outcome=success"), lines.get(0));
		assertTrue(lines.get(0).endsWith("detail=kept"));
		assertTrue(lines.get(1).contains("type=stop outcome=failure"), lines.get(1));

		File folder = new File(TestServer.dir, "folder.log");
		folder.mkdir();
		// A directory is accepted as a path, but writing to it throws, and a null path throws at
		// once.
		AuditLogWriter failing = AuditLogWriter.getInstance(folder.getPath(), 0, 1);
		assertThrows(KeyManagerException.class, () -> failing.write("line"));
		assertThrows(KeyManagerException.class, () -> AuditLogWriter.getInstance(null, 0, 0));
		// Points the shared writer back at the suite's audit log for the tests that follow.
		AuditLogWriter.getInstance(TestServer.auditLog.getPath(), 0, 0);
	}

	@Test
	public void driveTableKeepsItsEntriesInItsFile() throws Exception {
		TestServer.setUp();
		File file = new File(TestServer.dir, "table.properties");
		DriveTable table = DriveTable.getInstance(TestServer.config, Audit.getInstance(), file.getPath());
		AdminHolder admin = new AdminHolder(TestServer.config, KMSDebug.getInstance(), Audit.getInstance(), table);
		admin.addEntry("SERIAL000001", Collections.singletonMap("slot", "4"));
		// A second add of the same serial throws.
		assertThrows(KeyManagerException.class, () -> admin.addEntry("SERIAL000001", null));
		// A null second argument still finds the entry, whose world wide name is then set to 8
		// bytes.
		table.fetchDriveEntry("SERIAL000001".getBytes(), null).setWWName(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		// cleanup writes the table out, and initialize reads it back, so the checks below see what
		// the file kept.
		admin.cleanup();

		// initialize reads the table again from its file
		assertTrue(admin.initialize());
		List<DriveTableEntry> found = admin.findEntries("SERIAL000001", Collections.singletonMap("slot", "4"));
		// The entry prints as serial, world wide name in hex, then its attributes.
		assertEquals("SERIAL000001 0102030405060708 slot=4", found.get(0).toEntryString(true));
		assertTrue(admin.findEntries("SERIAL000001", Collections.singletonMap("slot", "5")).isEmpty());
		// A world wide name that differs from the stored one finds nothing.
		assertNull(table.fetchDriveEntry("SERIAL000001".getBytes(), new byte[8]));
	}
}
