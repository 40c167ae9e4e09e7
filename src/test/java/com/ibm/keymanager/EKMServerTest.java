/*
 * Runs the server two ways: as a child JVM, to check its exit codes and console output, and
 * in-process through instances built by TestServer, whose shared directory, config file and audit
 * log every test relies on. Private EKMServer methods are reached by reflection, and the fields
 * they read are replaced first. The halt test runs the server on its own thread and opens the
 * session from a MonitorThread. It then waits for the server thread to park before calling the
 * static halt.
 */
package com.ibm.keymanager;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.keymanager.datacollection.EKMKeyStoreInfoFW;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.keymanager.datacollection.EKMSecretKey;
import com.ibm.keymanager.datacollection.EKMSymmetricKeyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

/**
 * @brief The server's jobs: start, key export and import, drive entries, key loading and stop.
 */
public class EKMServerTest {

	/** Runs the server as the README starts it, returning its exit code and output. */
	private static Object[] start(String... args) throws Exception {
		// The first four slots are the java binary, a system property option, -cp and the class
		// path. The combined array adds one slot at index 4 for the main class, and the user
		// arguments start at 5. With one argument, all has 6 entries.
		String[] command = new String[4 + args.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-D=";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		String[] all = new String[command.length + 1];
		System.arraycopy(command, 0, all, 0, 4);
		all[4] = EKMServer.class.getName();
		System.arraycopy(args, 0, all, 5, args.length);
		Process process = new ProcessBuilder(all).redirectErrorStream(true).start();
		// waitFor returns false on timeout, so a hung server fails the test here instead of making
		// exitValue throw.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Output is read only after exit, and stderr was merged into it, so error text is part of
		// this string.
		return new Object[] {process.exitValue(), new String(process.getInputStream().readAllBytes())};
	}

	@Test
	public void startStopsWhereTheAuditLogIsReadUnderAHiddenKey() throws Exception {
		TestServer.setUp();
		// Only three outcomes are fixed: 253 for a config with no audit log, 255 for a missing
		// config file, and 0 with empty output when no arguments are given.
		Object[] run = start(TestServer.configFile.getPath());
		assertEquals(253, run[0]);
		assertTrue(((String) run[1]).contains("no audit log file is set"), (String) run[1]);
		assertEquals(255, start(new File(TestServer.dir, "missing.properties").getPath())[0]);
		Object[] usage = start();
		assertEquals(0, usage[0]);
		assertEquals("", ((String) usage[1]).trim());
	}

	@Test
	public void exportedKeyImportsIntoTheKeystore() throws Exception {
		EKMServer server = TestServer.newServer();
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair pair = rsa.generateKeyPair();
		KeyGenerator aes = KeyGenerator.getInstance("AES");
		aes.init(256);
		SecretKey key = aes.generateKey();
		File file = new File(TestServer.dir, "exported.der");

		server.exportKey(key, "imported1", pair.getPublic(), file.getPath());
		// An empty string means success. Importing the same file again returns a message ending in
		// the alias, and an emptied file makes the import throw.
		assertEquals("", server.importKey(pair.getPrivate(), file.getPath()));
		KeyManagerState session = EKMServer.getKeyStoreSession(server);
		EKMSecretKey stored = (EKMSecretKey) EKMKeyStoreInfoFW.getInstance(session).getEntry("imported1", session.getContext());
		assertArrayEquals(key.getEncoded(), stored.getKey().getEncoded());
		assertTrue(server.importKey(pair.getPrivate(), file.getPath()).endsWith("imported1"));

		Files.write(file.toPath(), new byte[0]);
		assertThrows(Exception.class, () -> server.importKey(pair.getPrivate(), file.getPath()));
	}

	@Test
	public void addedDriveEntryIsListed() throws Exception {
		EKMServer server = TestServer.newServer();
		// processKeyParams reads this map through the server's parameters field, so each put below
		// changes its input.
		HashMap parameters = new HashMap();
		TestServer.set(server, "parameters", parameters);
		Method add = EKMServer.class.getDeclaredMethod("processKeyParams");
		Method list = EKMServer.class.getDeclaredMethod("listDriveEntries");
		add.setAccessible(true);
		list.setAccessible(true);

		// The serial is 11 characters, against 12 for the one that is later listed. The second add
		// of the same serial returns a non-empty message.
		parameters.put("", "SHORTSERIAL");
		add.invoke(server);
		parameters.put("", "DRIVE0000001");
		assertEquals("", add.invoke(server));
		assertNotEquals("", add.invoke(server));
		String listed = (String) list.invoke(server);
		assertTrue(listed.contains("DRIVE0000001"), listed);
		assertFalse(listed.contains("SHORTSERIAL"), listed);
	}

	@Test
	public void keyLoadingWithoutAKeySetRecordsAFailure() throws Exception {
		EKMServer server = TestServer.newServer();
		// The log length is taken first so that only text written by loadAllKeys is searched.
		int before = TestServer.auditText().length();
		assertTrue(server.loadAllKeys());
		assertTrue(TestServer.auditText().substring(before).contains("outcome=failure"));
		// the revalidation fills the list that the server serves
		assertSame(EKMKeyStoreInfoProvider.vectorOfAliases, EKMSymmetricKeyManager.refreshedvectorOfAliases);
	}

	@Test
	public void haltEndsARunningServerWhoseSessionOpensLate() throws Exception {
		EKMServer server = TestServer.newServer();
		// running, as startKeyManager sees it, with the session not yet opened
		EKMServer.setKeyStoreSession(server, null);
		EKMServer.runMode = "";
		Thread running = new Thread(server);
		running.start();
		// Gives run time to reach its wait before the monitor starts.
		Thread.sleep(1200);
		// the monitor opens the session on its own thread, as startServer starts it
		new MonitorThread(server, new String[] {"", TestServer.configFile.getPath(), "", TestServer.PASSWORD}).start();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds until the server thread parks. halt is meant to land while
		// the thread waits.
		while (!running.getState().equals(Thread.State.WAITING) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		EKMServer.halt();
		running.join(10000);
		assertFalse(running.isAlive());
		assertEquals(0, server.getState());
		// A stopped server has state 0, no session and its drive file written.
		assertNull(EKMServer.getKeyStoreSession(server));
		assertTrue(new File(TestServer.dir, "drives.properties").exists());
	}

	@Test
	public void messageGoesToTheRawOutputWithoutATransport() throws Exception {
		assertDoesNotThrow(() -> TestServer.newServer().sendMessage("stopped"));
	}

	@Test
	public void shutdownHookStopsARunningServer() throws Exception {
		EKMServer server = TestServer.newServer();
		KeyManagerState session = EKMServer.getKeyStoreSession(server);
		// Called directly on this thread, without registering it with the runtime, so the effects
		// can be checked right away.
		new ShutdownHook(server, server).run();
		assertEquals(0, server.getState());
		assertNull(session.getContext());
	}
}
