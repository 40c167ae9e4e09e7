// Stand-in for com.ibm.crypto.pkcs11impl.provider.PKCS11Key (a key held in PKCS#11 hardware).
// A small stand-in written for this project: only the type, nothing here implements it.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Key;

/**
 * @brief A key held in hardware (PKCS#11); its value cannot be read out.
 */
public interface PKCS11Key extends Key {
}
