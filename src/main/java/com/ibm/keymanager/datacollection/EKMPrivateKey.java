package com.ibm.keymanager.datacollection;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * @brief A private key entry of a keystore with its certificate chain.
 */
public class EKMPrivateKey {

	private final PrivateKey key;

	private final Certificate[] chain;

	/**
	 * @brief Makes the entry.
	 *
	 * @param key The private key.
	 * @param chain Its certificate chain, own certificate first.
	 */
	public EKMPrivateKey(PrivateKey key, Certificate[] chain) {
		this.key = key;
		// The array is kept as passed, not copied, so getCertChain returns the caller's own array.
		this.chain = chain;
	}

	/**
	 * @brief Returns the certificate chain.
	 *
	 * @return The chain, own certificate first.
	 */
	public Certificate[] getCertChain() {
		return chain;
	}

	/**
	 * @brief Returns the private key.
	 *
	 * @return The key.
	 */
	public Key getKey() {
		return key;
	}
}
