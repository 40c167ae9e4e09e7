package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.KeyManagerState;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * @brief Wraps secret keys with RSA public keys and unwraps them with RSA private keys.
 */
public class KeyWrapper {

	private static final String CLASS_NAME = KeyWrapper.class.getName();

	/**
	 * With PKCS1 padding the wrapped key is as long as the RSA modulus, for example 256 bytes for
	 * a 2048-bit key.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * A Cipher is not thread-safe, so wrap and unwrap are synchronized and re-initialize it on
	 * every call.
	 */
	private final Cipher cipher;

	/**
	 * @brief Makes a wrapper for a session.
	 *
	 * @param session Server session.
	 * @throws KeyManagerException RSA wrapping is not available.
	 */
	public KeyWrapper(KeyManagerState session) throws KeyManagerException {
		try {
			cipher = Cipher.getInstance(TRANSFORMATION);
		} catch (Exception e) {
			KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, "KeyWrapper", e);
			throw new KeyManagerException("RSA key wrapping is not available", e);
		}
	}

	/**
	 * @brief Wraps a secret key once for each public key.
	 *
	 * @param keys Public keys to wrap with.
	 * @param key Secret key to wrap.
	 * @return One wrapped key per public key, in order.
	 * @throws KeyManagerException Wrapping fails.
	 */
	public synchronized byte[][] wrap(PublicKey[] keys, SecretKey key) throws KeyManagerException {
		String method = "wrap";
		KMSDebug.getInstance().entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		// There is one slot per public key, and an empty array gives an empty result.
		byte[][] wrapped = new byte[keys.length][];
		try {
			// The first failure aborts the whole call, and no partly filled result is returned.
			for (int i = 0; i < keys.length; i++) {
				cipher.init(Cipher.WRAP_MODE, keys[i]);
				wrapped[i] = cipher.wrap(key);
			}
		} catch (Exception e) {
			KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
			throw new KeyManagerException("Cannot wrap key: " + e.getMessage(), e);
		}
		KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
		return wrapped;
	}

	/**
	 * @brief Unwraps a secret key with a private key.
	 *
	 * @param wrapped Wrapped key bytes.
	 * @param key Private key to unwrap with.
	 * @param algorithm Algorithm of the secret key.
	 * @return The secret key.
	 * @throws KeyManagerException Unwrapping fails.
	 */
	public synchronized SecretKey unwrap(byte[] wrapped, PrivateKey key, String algorithm) throws KeyManagerException {
		String method = "unwrap";
		KMSDebug.getInstance().entry(KMSDebug.KEYSTORE, CLASS_NAME, method);
		try {
			cipher.init(Cipher.UNWRAP_MODE, key);
			// algorithm names the secret key's algorithm. A wrong private key or damaged bytes
			// fail here and come back as KeyManagerException.
			SecretKey secretKey = (SecretKey) cipher.unwrap(wrapped, algorithm, Cipher.SECRET_KEY);
			KMSDebug.getInstance().exit(KMSDebug.KEYSTORE, CLASS_NAME, method);
			return secretKey;
		} catch (Exception e) {
			KMSDebug.getInstance().trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
			throw new KeyManagerException("Cannot unwrap key: " + e.getMessage(), e);
		}
	}
}
