/*
 * Builds one shared test environment for the whole run and hands out servers wired into it. setUp
 * writes a temporary directory holding a key group file and a config that points the drive table,
 * key groups and keystore into that directory. It then initialises Config, Audit, the audit log
 * writer and the keystore. newServer calls setUp itself, so tests may call either one first; it
 * fills an EKMServer's fields by reflection and static setters, then runs MonitorThread on the
 * calling thread. auditText reads back what was audited to the file.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.admin.AdminHolder;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.log.AuditLogWriter;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.i18n.ErrorMessages;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * @brief Test environment: one config file, audit log, keystore and key groups for the whole run,
 *        and servers set up as EKMServer.initConfig/initServices and MonitorThread join them
 *        (the constructor itself exits the process where a hidden setting is read).
 */
public class TestServer {

	/**
	 * The keystore is loaded with this password, and it is also the fourth MonitorThread argument,
	 * so the two always agree.
	 */
	public static final String PASSWORD = "secret";

	public static File dir;
	public static File configFile;
	public static File auditLog;
	public static Config config;

	/** Writes the config, key group file and keystore, and starts auditing to a file. */
	public static synchronized void setUp() throws Exception {
		// Every later call returns here, so all tests share one directory and one Config;
		// synchronized stops two threads from both getting past the check.
		if (config != null) return;
		dir = Files.createTempDirectory("keymanager").toFile();
		configFile = new File(dir, "keymanager.properties");
		auditLog = new File(dir, "audit.log");
		// Written before the config because keygroups.file below names this file.
		write(new File(dir, "groups.properties"), "grp=-old,aes1\nidle=-old\n");
		// drive.port starts at 0; a listener test replaces it with a free port through config.add.
		write(configFile, "drivetable.file=" + new File(dir, "drives.properties") + "\n"
			+ "keygroups.file=" + new File(dir, "groups.properties") + "\n"
			+ "test.keystore=" + new File(dir, "keys.p12") + "\n"
			+ "drive.port=0\n");
		config = Config.getInstance("test");
		config.init(configFile.getPath());
		Audit.getInstance().init(config);
		// Opens the audit log writer on the same file that auditText reads.
		AuditLogWriter.getInstance(auditLog.getPath(), 0, 0);
		KeyStoreLoader.getInstance(config, KMSDebug.getInstance()).loadKeyStore("test.keystore", PASSWORD.toCharArray(), true);
	}

	/** A server with its services and a running session (state 1), as MonitorThread opens it. */
	public static EKMServer newServer() throws Exception {
		setUp();
		KeyStoreLoader loader = KeyStoreLoader.getInstance(config, KMSDebug.getInstance());
		// Loads the keystore again for each server through the shared loader instance.
		loader.loadKeyStore("test.keystore", PASSWORD.toCharArray(), true);
		// The serialization constructor runs only Object's no-argument constructor, so no
		// EKMServer constructor or field initialiser runs; every field the tests need is set by
		// hand below.
		EKMServer server = (EKMServer) sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(EKMServer.class, Object.class.getDeclaredConstructor()).newInstance();
		set(server, "messages", ErrorMessages.getInstance(""));
		set(server, "parameters", new HashMap());
		KeyGroupManager groups = new KeyGroupManager();
		groups.init(config, Audit.getInstance());
		set(server, "keyGroups", groups);
		EKMServer.setConfig(server, config);
		EKMServer.setDebug(server, KMSDebug.getInstance());
		EKMServer.setAudit(server, Audit.getInstance());
		// The same table goes to the server and to AdminHolder, so both see the same drives.
		DriveTable table = DriveTable.getInstance(config, Audit.getInstance(), null);
		EKMServer.setDriveTable(server, table);
		EKMServer.setAdminService(server, new AdminHolder(config, KMSDebug.getInstance(), Audit.getInstance(), table));
		EKMServer.setKeyStoreLoader(server, loader);
		// run() is called rather than start(), so the session is already open when newServer
		// returns; index 1 is the config path and index 3 the password.
		new MonitorThread(server, new String[] {"", configFile.getPath(), "", PASSWORD}).run();
		return server;
	}

	/**
	 * The field is looked up on EKMServer, private ones included, so target must be an EKMServer;
	 * an unknown name throws NoSuchFieldException.
	 */
	public static void set(Object target, String name, Object value) throws Exception {
		Field field = EKMServer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static String auditText() throws Exception {
		// Reads the whole log written so far, decoded with the platform default charset.
		return new String(Files.readAllBytes(auditLog.toPath()));
	}

	private static void write(File file, String text) throws Exception {
		// try-with-resources closes and flushes the writer, so the file is complete before Config
		// reads it; any existing content is replaced.
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}
}
