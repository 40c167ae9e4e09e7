package com.ibm.keymanager.keystore;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * @brief Loads, keeps and saves the server's PKCS12 keystores and their key managers.
 */
public class KeyStoreLoader {

	private static final String CLASS_NAME = KeyStoreLoader.class.getName();

	private static KeyStoreLoader instance = null;

	private final Config config;

	private final KMSDebug debug;

	/** Loaded keystores by the config key naming their file, in load order. */
	private final Map<String, Loaded> loaded = new LinkedHashMap<String, Loaded>();

	/** A loaded keystore with its file, password and key managers. */
	private static class Loaded {
		/**
		 * The password is the entry's own copy. forget zeroes it when the entry is replaced or
		 * removed.
		 */
		KeyStore keyStore;
		File file;
		char[] password;
		KeyManager[] keyManagers;
	}

	private KeyStoreLoader(Config config, KMSDebug debug) {
		this.config = config;
		// A null trace object falls back to the shared instance.
		this.debug = debug != null ? debug : KMSDebug.getInstance();
	}

	/**
	 * @brief Returns the one loader, made with the first config given.
	 *
	 * @param config Server configuration, naming the keystore files.
	 * @param debug Trace object.
	 * @return The loader.
	 * @throws KeyManagerException The config is null.
	 */
	public static synchronized KeyStoreLoader getInstance(Config config, KMSDebug debug)
			throws KeyManagerException {
		if (config == null) {
			throw new KeyManagerException("KeyStoreLoader: no configuration");
		}
		// Only the first config is kept. The configs given in later calls are not used for file
		// paths.
		if (instance == null) {
			instance = new KeyStoreLoader(config, debug);
		}
		return instance;
	}

	/**
	 * @brief Loads (or creates) the PKCS12 keystore whose file the config key names.
	 *
	 * @param name Config key whose value is the keystore file.
	 * @param password Keystore password.
	 * @param create Create an empty keystore when the file is missing.
	 * @return The loaded keystore.
	 * @throws KeyManagerException Missing setting, missing file, wrong password or read error.
	 */
	public synchronized KeyStore loadKeyStore(String name, char[] password, boolean create)
			throws KeyManagerException {
		String method = "loadKeyStore";
		debug.entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		// name is a config key, not a path. Its value gives the file.
		Object path = config.get(name);
		if (path == null) {
			throw new KeyManagerException("No keystore file is set for " + name);
		}
		File file = new File(path.toString());
		Loaded entry = new Loaded();
		entry.file = file;
		// The loader keeps its own copy, so the caller may clear its array. forget zeroes only
		// this copy.
		entry.password = password == null ? null : password.clone();
		try {
			entry.keyStore = KeyStore.getInstance("PKCS12");
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					entry.keyStore.load(in, password);
				} finally {
					in.close();
				}
			} else if (create) {
				// Loading from null makes an empty keystore. It is written at once so that the
				// file exists for the next load.
				entry.keyStore.load(null, password);
				write(entry);
				debug.trace(KMSDebug.KEYSTORE, CLASS_NAME, method, "Created keystore " + file);
			} else {
				throw new KeyManagerException("Keystore file not found: " + file);
			}
		} catch (KeyManagerException e) {
			debug.trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
			throw e;
		} catch (Exception e) {
			debug.trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
			throw new KeyManagerException("Cannot load keystore " + file + ": " + e.getMessage(), e);
		}
		// The entry is stored only after a successful load, so a failed reload keeps the old
		// entry. The replaced entry's password is zeroed. On a first load put returns null, which
		// forget ignores.
		forget(loaded.put(name, entry));
		debug.exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
		return entry.keyStore;
	}

	/**
	 * @brief Makes the key managers of a keystore, loading it first if needed.
	 *
	 * @param name Config key whose value is the keystore file.
	 * @param password Password of the keystore and its keys.
	 * @throws KeyManagerException The keystore or its keys cannot be loaded.
	 */
	public synchronized void loadKeyManagers(String name, char[] password) throws KeyManagerException {
		String method = "loadKeyManagers";
		debug.entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		// create is false, so this never makes a file. When the keystore is already loaded, the
		// password is used only for the keys.
		if (!loaded.containsKey(name)) {
			loadKeyStore(name, password, false);
		}
		Loaded entry = loaded.get(name);
		try {
			// The platform's default key manager algorithm is used. The same password must open
			// the keys.
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(entry.keyStore, password);
			entry.keyManagers = factory.getKeyManagers();
		} catch (Exception e) {
			debug.trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
			throw new KeyManagerException("Cannot load the key managers of " + entry.file + ": " + e.getMessage(), e);
		}
		debug.exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
	}

	/**
	 * @brief Returns the loaded keystores, in load order.
	 *
	 * @return Collection of <code>KeyStore</code>.
	 */
	public synchronized Collection getKeyStores() {
		// A new list is returned on each call. Callers iterate it without holding the loader's
		// lock.
		Collection<KeyStore> stores = new ArrayList<KeyStore>();
		for (Loaded entry : loaded.values()) {
			stores.add(entry.keyStore);
		}
		return stores;
	}

	/**
	 * @brief Stores a loaded keystore back to its file with its password.
	 *
	 * @param ks A keystore this loader loaded.
	 * @throws KeyManagerException The keystore is not loaded here, or the write fails.
	 */
	public synchronized void save(KeyStore ks) throws KeyManagerException {
		String method = "save";
		debug.entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		for (Loaded entry : loaded.values()) {
			// Matching is by identity. A different KeyStore object with the same content is
			// refused.
			if (entry.keyStore == ks) {
				try {
					write(entry);
				} catch (Exception e) {
					debug.trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
					throw new KeyManagerException("Cannot save keystore " + entry.file + ": " + e.getMessage(), e);
				}
				debug.exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
				return;
			}
		}
		throw new KeyManagerException("The keystore was not loaded by this loader");
	}

	/**
	 * @brief Forgets every keystore and key manager.
	 */
	public synchronized void removeAll() {
		debug.trace(KMSDebug.KEYSTORE, CLASS_NAME, "removeAll", "Removing " + loaded.size() + " keystores");
		for (Iterator<Loaded> i = loaded.values().iterator(); i.hasNext();) {
			forget(i.next());
			i.remove();
		}
	}

	private static void write(Loaded entry) throws Exception {
		// Opening the stream truncates the file before the keystore is written.
		OutputStream out = new FileOutputStream(entry.file);
		try {
			entry.keyStore.store(out, entry.password);
		} finally {
			out.close();
		}
	}

	private static void forget(Loaded entry) {
		// Only the loader's copy is zeroed. The caller's array is left untouched.
		if (entry != null && entry.password != null) {
			Arrays.fill(entry.password, '\0');
		}
	}
}
