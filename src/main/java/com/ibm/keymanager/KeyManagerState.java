package com.ibm.keymanager;

import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.ProtocolConstants;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * @brief The session of the running server: its configuration, drive table, keystore loader and keystore passphrase.
 */
public class KeyManagerState {

	/** Class name for tracing. */
	private static final String className = KeyManagerState.class.getName();

	/** Key code checker shared by the drive sessions (null when it could not be made). */
	public static ProtocolConstants keyValidator;

	/** Key group manager shared by the key services (set by others). */
	public static KeyGroupManager groupManager;

	static {
		// On failure keyValidator stays null but the class still loads, so users of keyValidator
		// must expect null.
		try {
			keyValidator = ProtocolConstants.getInstance(KMSDebug.getInstance());
		} catch (KeyManagerException e) {
			KMSDebug.getInstance().trace(KMSDebug.SERVER, className, "<clinit>", e);
		}
	}

	/** The server configuration. */
	private Config config;

	/** The drive table. */
	private DriveTable driveTable;

	/** The keystore loader. */
	private KeyStoreLoader loader;

	/** Copy of the keystore passphrase (may be null). */
	private char[] passphrase;

	/** True once the session was released. */
	private boolean released;

	/**
	 * @brief Makes a session.
	 * 
	 * @param config The server configuration.
	 * @param driveTable The drive table.
	 * @param loader The keystore loader.
	 * @param passphrase The keystore passphrase (copied; may be null).
	 */
	public KeyManagerState(Config config, DriveTable driveTable, KeyStoreLoader loader, char[] passphrase) {
		this.config = config;
		this.driveTable = driveTable;
		this.loader = loader;
		// Copied so the caller may wipe its own array right away, as MonitorThread does.
		this.passphrase = (passphrase == null) ? null : passphrase.clone();
		KMSDebug.getInstance().trace(KMSDebug.SERVER, className, "KeyManagerState", "session created");
	}

	/**
	 * @brief Returns the drive table.
	 * 
	 * @return The drive table, or null after release.
	 */
	public synchronized DriveTable getDriveTable() {
		return driveTable;
	}

	/**
	 * @brief Returns the configuration entries.
	 * 
	 * @return The settings, name to value, or null after release.
	 */
	public synchronized Hashtable getProperties() {
		// With ConfigImpl this is a new table on every call, so changes to it do not reach the
		// configuration.
		return (config == null) ? null : config.get();
	}

	/**
	 * @brief Returns the keystore loader.
	 * 
	 * @return The keystore loader, or null after release.
	 */
	public synchronized KeyStoreLoader getKeyStoreLoader() {
		return loader;
	}

	/**
	 * @brief Returns the protection for keystore key entries.
	 * 
	 * @return A password protection of the passphrase, or null after release.
	 */
	public synchronized KeyStore.ProtectionParameter getContext() {
		// After release the passphrase is gone. Returning null keeps a cleared passphrase from
		// being wrapped as if it were valid.
		if (released) {
			return null;
		}
		// PasswordProtection keeps its own copy, so a later release() does not clear protections
		// already handed out. A null passphrase gives a protection with no password.
		return new KeyStore.PasswordProtection(passphrase);
	}

	/**
	 * @brief Clears the passphrase and drops the configuration, drive table and loader.
	 */
	public synchronized void release() {
		KMSDebug.getInstance().entry(KMSDebug.SERVER, className, "release");
		if (passphrase != null) {
			// Zeroed before the reference is dropped, so the characters do not stay in memory
			// until the array is collected.
			Arrays.fill(passphrase, '\0');
		}
		passphrase = null;
		config = null;
		driveTable = null;
		loader = null;
		// Release cannot be undone: from here on every getter returns null.
		released = true;
		KMSDebug.getInstance().exit(KMSDebug.SERVER, className, "release");
	}
}
