package com.ibm.keymanager.datacollection;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.KeyManagerState;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.security.KeyStore;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.crypto.SecretKey;

/**
 * @brief Reads and writes key entries in the keystores of a server session.
 */
public class EKMKeyStoreInfoFW {

	private static final String CLASS_NAME = EKMKeyStoreInfoFW.class.getName();

	private final KeyManagerState session;

	private EKMKeyStoreInfoFW(KeyManagerState session) {
		this.session = session;
	}

	/**
	 * @brief Returns an accessor for the session's keystores.
	 *
	 * @param session Server session.
	 * @return The accessor.
	 */
	public static EKMKeyStoreInfoFW getInstance(KeyManagerState session) {
		return new EKMKeyStoreInfoFW(session);
	}

	/**
	 * @brief Finds a key entry in the loaded keystores.
	 *
	 * @param label Keystore alias.
	 * @param context Protection of the entry.
	 * @return <code>EKMPrivateKey</code>, <code>EKMSecretKey</code>, or null when none is found.
	 * @throws KeyManagerException The entry cannot be read.
	 */
	public Object getEntry(String label, KeyStore.ProtectionParameter context) throws KeyManagerException {
		String method = "getEntry";
		KMSDebug.getInstance().entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		// Keystores are searched in the loader's order and the first one holding the label wins.
		// Within a keystore a private key entry is checked before a secret key entry.
		for (Iterator i = keyStores().iterator(); i.hasNext();) {
			KeyStore ks = (KeyStore) i.next();
			try {
				// entryInstanceOf is false when the alias is absent, so keystores without the
				// label are passed over.
				if (ks.entryInstanceOf(label, KeyStore.PrivateKeyEntry.class)) {
					KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(label, context);
					KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
					return new EKMPrivateKey(entry.getPrivateKey(), entry.getCertificateChain());
				}
				if (ks.entryInstanceOf(label, KeyStore.SecretKeyEntry.class)) {
					KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(label, context);
					KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
					return new EKMSecretKey(entry.getSecretKey(), label, new Hashtable());
				}
			} catch (Exception e) {
				// Any failure in one keystore ends the search with an exception; the keystores
				// after it are not tried.
				KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
				throw new KeyManagerException("Cannot read key entry " + label + ": " + e.getMessage(), e);
			}
		}
		KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, method, "No key entry " + label);
		// An empty keystore collection also ends here with null, but a session without a loader
		// throws instead.
		return null;
	}

	/**
	 * @brief Tells whether a loaded keystore holds the label.
	 *
	 * @param label Keystore alias.
	 * @return True if found.
	 * @throws KeyManagerException A keystore cannot be read.
	 */
	public boolean containsEntry(String label) throws KeyManagerException {
		for (Iterator i = keyStores().iterator(); i.hasNext();) {
			try {
				// Any entry type counts, certificate entries included.
				if (((KeyStore) i.next()).containsAlias(label)) {
					return true;
				}
			} catch (Exception e) {
				throw new KeyManagerException("Cannot read keystore: " + e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * @brief Stores a secret key under its label in the first loaded keystore and saves that keystore.
	 *
	 * @param key The key and its label.
	 * @param context Protection of the entry.
	 * @throws KeyManagerException No keystore is loaded, or the store or save fails.
	 */
	public void setEntry(EKMSecretKey key, KeyStore.ProtectionParameter context) throws KeyManagerException {
		String method = "setEntry";
		KMSDebug.getInstance().entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		Collection stores = keyStores();
		if (stores.isEmpty()) {
			throw new KeyManagerException("No keystore is loaded");
		}
		// Only the first keystore in the loader's order receives the key. KeyStore.setEntry
		// replaces an entry already stored under the same alias.
		KeyStore ks = (KeyStore) stores.iterator().next();
		try {
			ks.setEntry(key.getLabel(), new KeyStore.SecretKeyEntry((SecretKey) key.getKey()), context);
		} catch (Exception e) {
			KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
			throw new KeyManagerException("Cannot store key " + key.getLabel() + ": " + e.getMessage(), e);
		}
		// The entry is already set in the loaded keystore when saving starts, so a failed save
		// leaves it in memory but not on disk.
		loader().save(ks);
		KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
	}

	private Collection keyStores() throws KeyManagerException {
		return loader().getKeyStores();
	}

	private KeyStoreLoader loader() throws KeyManagerException {
		// A null session and a session without a loader both throw. The loader is fetched again on
		// every call and never cached.
		KeyStoreLoader loader = session == null ? null : session.getKeyStoreLoader();
		if (loader == null) {
			throw new KeyManagerException("No keystore is loaded for this session");
		}
		return loader;
	}
}
