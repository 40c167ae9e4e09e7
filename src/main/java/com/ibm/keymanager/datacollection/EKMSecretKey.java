package com.ibm.keymanager.datacollection;

import java.security.Key;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * @brief A secret key entry of a keystore with its label.
 */
public class EKMSecretKey {

	private final SecretKey key;

	private final String label;

	/**
	 * @brief Makes the entry.
	 *
	 * @param key The secret key.
	 * @param label Keystore alias.
	 * @param attributes Attributes of the entry (not kept: nothing reads them).
	 */
	public EKMSecretKey(SecretKey key, String label, Hashtable attributes) {
		// The field is typed SecretKey, so the cast of getKey in EKMKeyStoreInfoFW.setEntry cannot
		// fail.
		this.key = key;
		this.label = label;
	}

	/**
	 * @brief Returns the secret key.
	 *
	 * @return The key.
	 */
	public Key getKey() {
		return key;
	}

	/**
	 * @brief Returns the keystore alias.
	 *
	 * @return The label.
	 */
	public String getLabel() {
		return label;
	}
}
